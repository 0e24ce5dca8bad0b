package com.cydezo.deviceClass.dashboard;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.ReceivedMeasurement;
import com.dalnenor.bleapi.events.SBC53DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM37DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM67DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.common.utility.helperClass.callbacks.UpdateWeightLandscapeEvent;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.scale.ble.SBF7xUserSettings;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import org.slf4j.Logger;

public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime,
        ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

    private String TAG;
    private final Logger log;
    private SHCProgressDialog shcProgressDialog;
    private SharedPreferences sharedPreferences;
    PackageInfo info;

    private int from = 0;
    private boolean isForWrongConsentCode;
    private AlertDialog alertDialog;
    private PowerManager.WakeLock wakeLock;
    private AppSyncRequest appSyncRequest;
    private Handler syncHandler;
    private Runnable syncRunnable;

    /**
     * Bus events can arrive on a non-UI thread, so the work is posted to the UI thread. It sets
     * the global "weight changed" flags that gauges and graphs read, then tells the overview and
     * landscape views to refresh.
     */
    @Subscribe
    public void ReceivedMeasurement(final ReceivedMeasurement aReceivedMeasurement) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + "SBF72 || SBF73 ReceivedMeasurement");
                Constants.UPDATE_GEWICHT_GUAGE = true;
                Constants.isGewichtGraphNeedToUpdate = true;
                Constants.isGewichtRecordAddedOrUpdated = true;
                OverviewDataUpdateEvent mOverviewDataUpdateEvent = new OverviewDataUpdateEvent();
                mOverviewDataUpdateEvent.setScaleDataUpdated(true);
                BleApi.getNotificationInstance().post(mOverviewDataUpdateEvent);
                UpdateWeightLandscapeEvent mUpdateLandscapeEvent = new UpdateWeightLandscapeEvent();
                BleApi.getNotificationInstance().post(mUpdateLandscapeEvent);
            }
        });
    }

    /**
     * When an SBF72 or SBF73 disconnects, scanning restarts so that the scale is picked up again
     * the next time it wakes.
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
     * Offers to recreate the user on an SBF72 or SBF73 scale, or to remove the scale. Any name
     * other than "SBF72" is handled as SBF73.
     */
    private void SBF7xRecreateUserFlow(String deviceName) {
        if (deviceName.equalsIgnoreCase("SBF72")) {
            // A missing configuration, or one whose id is zero or less, is treated as not loaded.
            // It is then fetched from storage for the logged-in user.
            if (Constants.SBF72DeviceConfiguration == null || Constants.SBF72DeviceConfiguration.getId() <= 0) {
                Constants.SBF72DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());
            }
            // The recreate prompt is only shown when the scale that last connected is the same one
            // stored for this user, matched on udid with case ignored. Any other scale returns
            // silently.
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
        // The prompt text is the SBF72 string with "SBF72" replaced by the actual device name, so
        // one resource serves both models. The prompt cannot be cancelled, so the user has to pick
        // one of the two buttons.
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

            // The value 0 is passed as the "From" extra. Mode 1 and the device object tell
            // SBF7xUserSettings which scale to set up.
            from = 0;
            // Marks that the settings screen was opened to recreate a user, not to do a first
            // pairing.
            isRecreateUserFlow = true;
            // Only the SBF73 path sets this BLE flag before opening the user settings screen. The
            // SBF72 path leaves it unchanged.
            BleConstants.isPrimaryProcessFinish = true;
            Intent nextScreen = new Intent(this, SBF7xUserSettings.class);
            nextScreen.putExtra("mode", 1);
            nextScreen.putExtra("From", from);
            nextScreen.putExtra("device", device);
            startActivity(nextScreen);
        } catch (Exception e) {
            log.error(TAG + " : startCreateUserProcessSbf73 : " + e);
        }
    }

    private void startCreateUserProcessSbf72() {
        try {
            Device device = new Device();
            device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.getValue());
            device.setDeviceId(Enumeration.HealthCoachDeviceId.SBF72.getValue());
            device.setDeviceName("SBF72");

            from = 0;
            isRecreateUserFlow = true;
            Intent nextScreen = new Intent(this, SBF7xUserSettings.class);
            nextScreen.putExtra("mode", 1);
            nextScreen.putExtra("From", from);
            nextScreen.putExtra("device", device);
            startActivity(nextScreen);
        } catch (Exception e) {
            log.error(TAG + " : startCreateUserProcessSbf72 : " + e);
        }
    }

    public void wrongConsentCode(final String deviceName) {
        log.debug(TAG + " : =>  RECEIVED_UcpConsentCodeResponse : User Not Authorized : ResponseValue => 5");
        // Two modes alternate here. After a PIN was submitted, this flag is true and the next
        // rejection shows the "wrong PIN" notice instead. Confirming that notice calls back into
        // this method with the flag reset, which then shows the PIN entry dialog again.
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
            alertDialog = dialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();

            if (deviceName.equalsIgnoreCase("SBF72")) {
                if (Constants.currentSBF72User != null) {
                    removeView.setText(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_scale_pinEntryInfo2));
                    if (mBleApi != null) {
                        // Asks the scale to display the consent code for the user slot already
                        // stored on it, so that the user can read it off the device.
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

            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deviceName.equalsIgnoreCase("SBF72")) {
                        // Without a current user there is no user index to reconnect with, so the
                        // tap does nothing and the dialog stays open.
                        if (Constants.currentSBF72User == null) {
                            log.debug(TAG + "_mGattUpdateReceiver_responseValue:5, Constants.currentSBF72User is null");
                            return;
                        }
                        if (!TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
                            alertDialog.dismiss();
                            // The flag is set before reconnecting, so that a second rejection of
                            // this PIN takes the wrong-PIN branch above.
                            isForWrongConsentCode = true;
                            // The PIN field is only checked for being non-blank after trimming.
                            // The untrimmed text is what gets parsed as the consent code.
                            mBleApi.reconnectService(Constants.currentSBF72User.getUserIndex(), Integer.parseInt(et_PIN.getText().toString()));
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
                            mBleApi.reconnectService(Constants.currentSBF73User.getUserIndex(), Integer.parseInt(et_PIN.getText().toString()));
                        } else {
                            EnterPinDialog();
                        }
                    }
                }
            });

            tvRemoveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    removeScale(deviceName);
                }
            });
        }
    }

    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Writing null for a key removes that preference. The synchronous commit makes sure it
            // is gone before the disconnect that follows.
            editor.putString("LastConnectedScaleName", null);
            editor.putString("LastConnectedScaleMac", null);
            editor.commit();
        }
    }

    /**
     * Removes a paired scale. It clears the remembered last-connected scale, disconnects, and
     * drops the scale from the BLE trusted list, from storage and from the shared scale list. Any
     * failure is logged and not rethrown.
     */
    private void removeScale(String deviceName) {
        clearPreferences();
        // The BLE API is created lazily here, because the scale can be removed even if no
        // connection was set up in this activity.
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
                // A configuration with no database id but a known udid is only partly loaded. It
                // is reloaded for the current user so that later removal works on the stored
                // record.
                if ((Constants.SBF72DeviceConfiguration.getId() <= 0)
                        && (!TextUtils.isEmpty(Constants.SBF72DeviceConfiguration.getUdid()))) {
                    Constants.SBF72DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());
                }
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
                // The cached SBF73 relationship is flagged untrusted and deleted before it is
                // handed to removeFromTrustedList and the data helper, so both receive the flags
                // already set.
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

                // The current user's row is only marked deleted when it has a positive id, meaning
                // it was already persisted.
                if (Constants.currentSBF73User != null && Constants.currentSBF73User.getId() > 0) {
                    Constants.currentSBF73User.setDeleted(true);
                    deviceDataHelper.updateDeviceClientDetails(Constants.currentSBF73User);
                }
                // After the record is marked deleted and removed from the trusted list, both the
                // SBF73 configuration and its current user are cleared to null. Later code must
                // reload the configuration from storage rather than reuse a cached one.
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

        // Only one dialog is tracked in alertDialog, so a visible one is dismissed before the
        // field is replaced. Otherwise it would be left with no reference.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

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
        // Showing a dialog can throw, for example when the activity window is no longer valid, so
        // the error is logged instead of crashing.
        try {
            alertDialog.show();
        } catch (Exception e) {
            log.error(TAG, e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The pending periodic sync is removed and running requests are cancelled so they do not
        // fire after the activity has finished.
        syncHandler.removeCallbacks(syncRunnable);
        cancelSHCThreadings(appSyncRequest);
        if (null != mBleApi) {
            mBleApi.stopScanning();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10000);
        stopNotificationCheckService();

        // The application status check service is only stopped for signed-in users, matching the
        // cases where it runs.
        if (!Constants.IS_GUEST) {
            stopApplicationStatusCheckService();
        }
    }

    /**
     * The snackbar with the inserted record count is shown before the UI cleanup. The progress
     * dialog is only dismissed while it is visible and attached, and the wake lock is only
     * released while it is held, which avoids errors from releasing it twice.
     */
    @Subscribe
    public void onSBM67DataTransferFinish(SBM67DeviceDisconnected aSBM67DeviceDisconnected) {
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
        // Only a settings change triggers a full recreate, so the activity picks up the new
        // settings. Other overview updates are ignored here.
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

    /**
     * Same cleanup as for SBM67, but no snackbar is shown.
     */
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

}
