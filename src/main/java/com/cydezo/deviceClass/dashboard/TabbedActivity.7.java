package com.cydezo.deviceClass.dashboard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.webService.ApiHelper;
import com.cydezo.deviceClass.ble.BleApi;

import java.util.Date;

import org.slf4j.Logger;

public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

    public static String APPLICATION_STATUS_ACTION = "com.obbetia.connect.healthmanager.TabbedActivity.ApplicationStatusReceiver";
    private final Logger log;
    RelativeLayout llInitialImageView;
    private String TAG;
    private SHCProgressDialog shcProgressDialog; // Progressbar show during sync call
    private AppSyncRequest appSyncRequest; // For continuous sync
    private boolean isInBackgroundMode; //If this value is true, the app went to background
    private SHCSecurePreferences synchronizationPreferences;
    private boolean isFirstTime; //First time data Synch from Web Service
    private boolean isGuestSyncCompleted;
    private SHCProgressDialog shcProgressDialogSync;
    private NfcAdapter mNfcAdapter;
    private SharedPreferences sharedPreferences, sharedPreferencesAppUpgrade;
    ImageView ivProfileImage;
    TextView tvTitleInitial;
    public static boolean isFirstTimeSync;
    private Handler syncHandler;
    private Runnable syncRunnable;

    private class ProgressDialogHideReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed only while it is both visible and attached, which avoids
            // dismissing a fragment that is not shown.
            if(shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded()){
                shcProgressDialog.dismiss();
            }
        }
    }
    private class ApplicationStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals( APPLICATION_STATUS_ACTION )){
                isInBackgroundMode = intent.getBooleanExtra("BackgroungMode",false);
                if(isInBackgroundMode){
                    // Going to the background stops the pending periodic sync and any running sync
                    // request, and clears isFirstTimeSync.
                    syncHandler.removeCallbacks(syncRunnable);
                    cancelSHCThreadings(appSyncRequest);
                    isFirstTimeSync = false;
                }
            }
        }
    }
    private class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A screen-off event is handled like going to the background, but the status check
            // service is also stopped. The isInBackgroundMode test below is always true here.
            stopApplicationStatusCheckService();
            isInBackgroundMode = true;
            if(isInBackgroundMode){
                syncHandler.removeCallbacks(syncRunnable);
                cancelSHCThreadings(appSyncRequest);
                isFirstTimeSync = false;
            }
        }
    }
    private class SetProfilePictureTask extends SHCThreading<Void, Void, Void> {
        Bitmap map;
        String img = "";
        UserDetails mDetails;
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void[] params) {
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
            // With no picture, initials are shown from the first and last name. When either name
            // is null or empty, only the initial placeholder layout stays visible. mDetails is
            // null if the lookup threw in doInBackground.
            if (img == null || img.isEmpty() || map == null) {
                ivProfileImage.setVisibility(View.GONE);
                tvTitleInitial.setVisibility(View.VISIBLE);
                if (mDetails.getFirstName() == null || mDetails.getLastName() == null || mDetails.getLastName().equals("") || mDetails.getFirstName().equals("")) {
                    llInitialImageView.setVisibility(View.VISIBLE);
                    ivProfileImage.setVisibility(View.GONE);
                    tvTitleInitial.setVisibility(View.GONE);
                } else {
                    tvTitleInitial.setVisibility(View.VISIBLE);
                    // Built from the first character of each name, upper-cased, for example "anna"
                    // and "smith" give "AS".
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
    private class BluetoothStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,"BluetoothStateChangeReceiver Action: " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG,"Bluetooth State Changed");
                // The global BLUETOOTH_ON setting is read rather than the state extra of the
                // intent. Any value above 0 counts as on.
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, 0) > 0) {
                    Log.d(TAG,"Bluetooth on");
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            // Scanning is started only once, when no BleApi instance exists yet. A
                            // later Bluetooth-on event leaves the existing instance as it is.
                            if (mBleApi == null) {
                                mBleApi = BleApi.getInstance(TabbedActivity.this);
                                // The scale data transfer mode is set to 0 before scanning begins.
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


    private class LoginUserSynchronizationTask extends SHCThreading<Void, Void, Integer> {

        @Override
        public void onPreExecute() {

            if (shcProgressDialog == null) {
                shcProgressDialog = new SHCProgressDialog();
            }
            // The dialog is shown only when it is not already visible or added, so that a second
            // task reusing the same dialog does not add it twice.
            if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.Progress_Synchronization));
                shcProgressDialog.setCancelable(false);
                shcProgressDialog.show(getSupportFragmentManager(), TAG,true);
            }
        }

        @Override
        public Integer doInBackground(Void[] params) {
            // Results returned here: 0 success, 1 unsuccessful, 3 invalid user, 4 deleted, 5
            // locked, 7 password reset on the server, and 6 for any exception. onPostExecute shows
            // an error only for 1, 3 and 6.
            int userSynchResult = 0;

            try {
                Synchronization synchronization = new Synchronization(TabbedActivity.this);
                synchronization.setSyncIntervalTimeListener(TabbedActivity.this);
                userSynchResult = synchronization.startSynchronization();
            } catch (Exception e) {
                userSynchResult = 6;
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

            // Clearing IsFreshLogin happens after every sync result, including failures, so this
            // task marks the login as handled whether or not the sync succeeded.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IsFreshLogin", false);
            editor.commit();

            //check for Blt device Added, if it is enable bluetooth and switch on location service.
            Utility.checkAddedBluetoothDevices();
            mNfcAdapter = NfcAdapter.getDefaultAdapter(TabbedActivity.this);

            // The NFC prompt takes priority, and the Bluetooth handling below is skipped in the
            // same pass when it is shown.
            if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !com.obbetia.connect.healthmanager.core.util.Constants.isNfcOpenedRecently && com.obbetia.connect.healthmanager.core.util.Constants.isNfcDevicesAdded) {
                showAlertDialog();
            } else  {
                if (com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded && !com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothOpenedRecently) {
                    // From API 31 the nearby-devices runtime permission is needed before Bluetooth
                    // can be enabled. Older versions ask to enable the adapter directly.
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
                            // This flag is set before the enable request so that the next pass
                            // does not ask again. A null adapter also leads into the enable
                            // request.
                            Constants.isBluetoothOpenedRecently = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1012);
                        } else {
                            checkLocationService();
                        }
                    }
                }
            }

            if (integer == 3) {
                log.error("LoginUserSynchronizationTask : INVALID_USER");
                showError(getString(com.dalnenor.bleapi.R.string.Validations_InvalidCredentials));
            } else if (integer == 4) {
                log.error("LoginUserSynchronizationTask : DELETED_USER");
            } else if (integer == 5) {
                log.error("LoginUserSynchronizationTask : USER_LOKED");
            } else if (integer == 7) {
                log.error("LoginUserSynchronizationTask : USER PASSWORD RESET SERVER SIDE");
            }  else if (integer == 0) {
                log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_SUCCESSFUL");
            } else if (integer == 1) {
                log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_UNSUCCESSFUL");
                showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
            } else if (integer == 6) {
                log.error("LoginUserSynchronizationTask : UNKNOWN_ERROR");
                showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
            }
        }
    }
    public class GetDownloadOnlyTablesTask extends SHCThreading<Void, Void, Integer> {
        @Override
        public void onPreExecute() {
            try {
                if (isFirstTime) {
                    if (shcProgressDialogSync == null) {
                        shcProgressDialogSync = new SHCProgressDialog();
                    }
                    // The guest progress dialog is a separate instance, so it can be dismissed
                    // independently of the sync dialog.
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
            Integer syncResult = -1;
            Boolean isMasterDataSync = false;

            Synchronization synchronization = new Synchronization(TabbedActivity.this);
            synchronization.setSyncIntervalTimeListener(TabbedActivity.this);

            // The default is true, so a missing key means master data is treated as already
            // synchronized and is not forced again.
            boolean isMasterDataSyncCompletedAfterAppUpgrade =  sharedPreferencesAppUpgrade.getBoolean("IsMasterDataSyncCompletedAfterAppUpgradeTo19", true);

            // Master data is synchronized again if it was not completed after the app upgrade.
            isMasterDataSync = (isMasterDataSyncCompletedAfterAppUpgrade == false) ? true : false;

            // A Synchronization failure is not caught in this method, unlike the login and forced
            // sync tasks.
            syncResult = synchronization.synchronizeDownloadOnlyTables(isMasterDataSync);
            return syncResult;
        }

        @Override
        public void onPostExecute(Integer integer) {
            try {
                // Only result 0 clears the first-time synchronization flag in the secure
                // preferences; result 1 just closes the first-time dialog.
                if (integer == 0) {
                    if (isFirstTime) {
                        isFirstTime = false;

                        if (shcProgressDialogSync != null && shcProgressDialogSync.isVisible() && shcProgressDialogSync.isAdded()) {
                            shcProgressDialogSync.dismiss();
                        }
                    }

                    if (synchronizationPreferences == null) {
                        // The secure preferences are created lazily, the first time a
                        // download-only sync succeeds, if no instance exists yet.
                        synchronizationPreferences = new SHCSecurePreferences(TabbedActivity.this, "Synchronization", "WmTfYa?anLG", true);
                    }

                    if (synchronizationPreferences.getBoolean("FirstTimeSynchronization", true)) {
                        synchronizationPreferences.putBoolean("FirstTimeSynchronization", false);
                    }

                    Constants.BACKGROUND_SYNC = false;
                } else if (integer.intValue() == 1) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        if (shcProgressDialogSync != null && shcProgressDialogSync.isVisible() && shcProgressDialogSync.isAdded()) {
                            shcProgressDialogSync.dismiss();
                        }
                    }
                }
                // These flags are set for every result, including failures other than 0 and 1, so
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
                // It is reset to false in onPostExecute, which runs after this background work.
                Constants.BACKGROUND_SYNC = true;
                Synchronization synchronization = new Synchronization(TabbedActivity.this);
                synchronization.startSynchronization();
            } catch (Exception e){
                Log.e( TAG, "ForceSyncTask", e);
                log.error("ForceSyncTask - ", e);
            }
            // Always returns 0, even when synchronization throws, so the completed toast is shown
            // in both cases.
            return 0;
        }
        @Override
        public void onPostExecute(Integer integer) {
            // Resetting IS_MANUAL_SYNC_RUNNING here releases the manual sync for the next request.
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
            int timeDiff = 0;
            try{
                // Any failure here, including the network call or parsing the returned date, is
                // caught below and yields 9, which onPostExecute treats like "no difference" and
                // still goes on to CheckSyncVersion.
                String Json = ApiHelper.makeAPiCall("https://sync.example/" + Constants.getEncodedURLTime(), null, 10000, false, "GET");
                // Responses longer than 20 characters are cut to characters 1 to 19, dropping the
                // first character, so the remaining text can be parsed with the
                // year-month-day-time pattern below.
                String dateString = (Json.length() > 20) ? Json.substring(1,20) : Json;
                Date localDate = new Date();
                Date serverDate = Constants.getDateStringToDateFormationParse(dateString, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                // Positive when the device clock is ahead of the server. Only a device ahead by a
                // full minute or more counts: 59999 ms gives 59 and returns 2, 60000 ms gives 60
                // and returns 3. A device clock behind the server always yields a negative value
                // and returns 2.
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
            if(timeDiff == 3){
                showError(getResources().getString(com.dalnenor.bleapi.R.string.ServerTime_Difference));
            }
            // The version check runs after every time check, whatever the result, so it must stay
            // outside the timeDiff test.
            new CheckSyncVersion().execute();
        }
    }
    /**
     * <p>
     * The Class SideBarListItem.
     * </p>
     * Header Data
     *
     */
    private class SideBarListItem {

        /** The Constant VIEW_TYPE_HEADER. */
        public static final int VIEW_TYPE_HEADER = 0;

        /** The Constant VIEW_TYPE_CONTENT. */
        public static final int VIEW_TYPE_CONTENT = 1;
        public static final int VIEW_TYPE_VERSION = 2;

        /** The item text. */
        public String itemText;

        /** The view type. */
        public int viewType;

        /**
         * Gets the item text.
         *
         * @return the itemText
         */
        public String getItemText() {
            return itemText;
        }

        /**
         * Sets the item text.
         *
         * @param itemText
         *            the itemText to set
         */
        public void setItemText(final String itemText) {
            this.itemText = itemText;
        }

        /**
         * Gets the view type.
         *
         * @return the viewType
         */
        public int getViewType() {
            return viewType;
        }

        /**
         * Sets the view type.
         *
         * @param viewType
         *            the viewType to set
         */
        public void setViewType(final int viewType) {
            this.viewType = viewType;
        }

        public SideBarListItem(final String itemText, final int viewType) {
            this.itemText = itemText;
            this.viewType = viewType;
        }
    }
}
