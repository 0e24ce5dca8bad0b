/*
 * Shows the live weight from a BLE scale while waiting for a user measurement, then closes the
 * related scale screens once the measurement arrives. onCreate reads the mode and origin from the
 * intent, switches the scale to data transfer mode 1 and starts a timer that asks the scale for a
 * measurement of the current user every five seconds unless live weights keep arriving. Bus events
 * delivered between onResume and onPause drive the rest. Live weights update the display and stop
 * the timer once fixed. A received measurement stops the timer, may disconnect and reload the
 * scale list, and may reopen the dashboard with an insert event.
 */
package com.cydezo.deviceClass.scale.ble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementInsertionStartForScale;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF70UserAllocation extends BaseActivity {

    private static final String TAG = SBF70UserAllocation.class.getSimpleName();
    Toolbar toolbar;
    private Logger log = LoggerFactory.getLogger(SBF70UserAllocation.class);
    private BleApi mBleApi = null;
    private TextView tvScale = null;
    /**
     * Stays -1 unless the intent carries a "mode" extra, and -1 makes onCreate finish at once; a
     * value of 0 skips the disconnect after a measurement and keeps back navigation plain.
     */
    private int mode = -1;
    /**
     * Set by each live-weight event and cleared by every timer tick, so it records whether a
     * weight arrived since the previous tick.
     */
    private boolean liveWeightRecieved = false;
    private DeviceDataHelper deviceDataHelper = null;
    private SHCProgressDialog shcProgressDialog = null;
    private Timer timer = null;
    /**
     * Runs every 5000 ms from the first tick and sends a request only when no live weight came in
     * since the last tick and both the API and the current user exist. Example: the tick at 0 s
     * requests; weights at 1 s and 3 s suppress the request at 5 s; the flag is then cleared, so
     * the 10 s tick requests again if nothing arrives.
     */
    private TimerTask takeMeasurementTask = new TimerTask() {
        @Override
        public void run() {
            if (!liveWeightRecieved) {
                if (mBleApi != null && Constants.currentBF800User != null)
                    mBleApi.takeUserMeasurement(Constants.currentBF800User.getUuid());
            }
            liveWeightRecieved = false;
        }
    };
    /**
     * Origin taken from the "From" extra; only 0 or 1 make a received measurement reopen
     * TabbedActivity.
     */
    private int from = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_user_allocation);

        deviceDataHelper = new DeviceDataHelper(this);

        Bundle extras = getIntent().getExtras();
        // "From" is read only together with "mode", so without a "mode" key it keeps 0.
        if (extras.containsKey("mode")) {
            mode = extras.getInt("mode");
            from = extras.getInt("From");
        }

        // Without a mode the activity finishes and the rest of setup is skipped.
        if (mode == -1) {
            finish();
            return;
        }


        tvScale = (TextView) findViewById(R.id.tvScale);
        tvScale.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormat().format(0.0));
        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            // Transfer mode 1 is set before the timer starts; if getInstance throws, neither
            // happens, mBleApi stays null and no measurement is ever requested.
            mBleApi.setScaleDataTransferMode(1);
            timer = new Timer();
            timer.scheduleAtFixedRate(takeMeasurementTask, 0, 5000);
        } catch (BleNotEnableException e) {
            log.error(TAG + "Ble feature is not enabled.", e);
        } catch (BleNotSupportedException e) {
            log.error(TAG + "Ble feature is not supported.", e);
        }

        displayToolbar();

        // The dialog is only built here; it is shown when a MeasurementInsertionStartForScale
        // event arrives and hidden when the measurement is received.
        if (shcProgressDialog == null) {
            shcProgressDialog = new SHCProgressDialog();
            shcProgressDialog.setCancelable(false);
            shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
        }

    }

    private void displayToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarManagement toolbarManagement = new ToolbarManagement(this);
        ToolBarClickCallBack toolBarClickCallBack = new ToolBarClickCallBack() {
            @Override
            public void clickBackButton() {
                onBackPressed();
            }

            @Override
            public void clickSaveButton() {
            }

            @Override
            public void clickInfoButton() {
            }
        };

        toolbarManagement.showToolbar(this, toolbar, true, true, true, getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70), false, false, toolBarClickCallBack);
    }

    @Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected event) {
        // Each bus handler hops to the UI thread because it touches views or calls finish().
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationMgmt.closeBf800UserSettings();
                ApplicationMgmt.closeBf800UserManagement();
                ApplicationMgmt.closebf800SelectedScaleSettings();
                finish();
            }
        });
    }

    @Subscribe
    public void onMeasurementInsert(MeasurementInsert event) {
    }

    @Subscribe
    public void onGetLiveWeight(final GetLiveWeight event) {
        // Set on the delivering thread before the UI hop, so the next timer tick already sees it.
        liveWeightRecieved = true;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                double weight = event.getWeight();
                // A fixed weight is final, so no further measurement requests are sent.
                if (event.isFixed()) {
                    stopTimer();
                }

                // A device unit of 2 or 4 passes the weight through convertKgToPound before it is
                // formatted for the locale.
                if (Constants.BF800DeviceConfiguration.getDeviceUnit() == 2) {
                    weight = Utility.convertKgToPound(weight, true);
                }
                else if (Constants.BF800DeviceConfiguration.getDeviceUnit() == 4) {
                    weight = Utility.convertKgToPound(weight, true);
                }
                tvScale.setText(GewichtCalculations.getCulturedNo(SBF70UserAllocation.this, weight));
            }
        });
    }

    @Subscribe
    public void onMeasurementReceived(final MeasurementReceived event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                // For any mode other than 0, the scale link is dropped, data transfer mode goes
                // back to 0 and the shared scale list is reloaded from the database for the
                // current user.
                if (mode != 0) {
                    mBleApi.forceDisconnect();
                    mBleApi.setScaleDataTransferMode(0);
                    BleApi.allScaleList.clear();
                    BleApi.allScaleList.addAll(deviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID));
                }
                // Asks ApplicationMgmt to close the other scale screens and hides the progress
                // dialog before this activity finishes.
                Constants.isGotoScale = true;
                ApplicationMgmt.closeBf800PairingSelectionActivity();
                ApplicationMgmt.closebf800SelectedScaleSettings();
                ApplicationMgmt.closeBf800UserManagement();
                ApplicationMgmt.closeBf800UserSettings();
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                hideDataTransferProgressDialog();
                finish();
                if (from == 0 || from == 1) {
                    TabbedActivity.isFromOtherActivity = true;
                    Intent intent = new Intent(SBF70UserAllocation.this, TabbedActivity.class);
                    startActivity(intent);
                    // The MeasurementInsert carrying the received insert id is posted 300 ms later
                    // on the main looper instead of at once, so it goes out after TabbedActivity
                    // has been started.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleApi.getNotificationInstance().post(new MeasurementInsert(new ArrayList<Integer>(Arrays.asList(event.getInsertDataId()))));
                        }
                    }, 300);
                }
            }
        });
    }

    @Subscribe
    public void onMeasurementInsertionStartForScale(MeasurementInsertionStartForScale event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDataTransferDialog();
            }
        });
    }

    private void showDataTransferDialog() {
        shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
    }

    private void hideDataTransferProgressDialog() {
        if (shcProgressDialog != null && shcProgressDialog.isVisible()) {
            shcProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus events reach this activity only between onResume and onPause; anything posted while
        // it is paused is not delivered here.
        BleApi.registerForNotifications(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleApi.unRegisterForNotifications(this);
    }

    @Override
    public void onBackPressed() {
        // Outside mode 0, backing out also closes the user management and settings screens and
        // sets Constants.isFromUserAllocation.
        if (mode == 0) {
            super.onBackPressed();
        } else {
            ApplicationMgmt.closeBf800UserManagement();
            ApplicationMgmt.closeBf800UserSettings();
            Constants.isFromUserAllocation = true;
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Also stops the timer, so every path that finishes the activity ends the measurement
        // polling.
        Constants.IS_NEW_TASK = true;
        stopTimer();
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    /**
     * Nulling both fields turns repeated calls from finish, onDestroy and the event handlers into
     * no-ops; the task is never recreated, so polling cannot resume within this instance.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (takeMeasurementTask != null) {
            takeMeasurementTask.cancel();
            takeMeasurementTask = null;
        }
    }
}
