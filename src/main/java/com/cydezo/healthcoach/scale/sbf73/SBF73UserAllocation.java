/*
 * Runs the SBF73 reference-measurement step and then hands over to the tab screen. onCreate reads
 * the mode and From extras, finishes when no mode is given, and 700 ms later asks the scale for a
 * reference measurement. Scale events drive the rest: responses 2 or 3 open a restart dialog,
 * other responses and any received measurement open the tab screen, and an assign-user status
 * event triggers the measurement again. Leaving for the tabs closes the SBF73 setup screens and,
 * unless mode is 0, disconnects the scale and reloads the stored scale list.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.ReceivedMeasurement;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.TakeMeasurementResponse;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the reference measurement on the SBF73 scale and then opens the tab screen.
 */
public class SBF73UserAllocation extends BaseActivity {

    private static final String TAG = SBF73UserAllocation.class.getSimpleName();

    private Logger log = null;
    /** enabling the Ble. */
    private BleApi mBleApi = null;
    /** Mode is fetch from Intent extra from Previous Screen */
    private int mode = -1;
    /** Whether a live weight was received. */
    private boolean liveWeightRecieved = false;
    /** The device data helper. */
    private DeviceDataHelper deviceDataHelper = null;

    /**
     * Value of the "From" extra. A value of 1 changes what back does when mode is neither 0 nor 2.
     */
    private int from = 0;

    /**
     * Holds the restart dialog, so a new dialog can replace one that is showing and the button
     * handlers can dismiss it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_user_allocation);
        this.log = LoggerFactory.getLogger(SBF73UserAllocation.class);
        this.deviceDataHelper = new DeviceDataHelper(this);

        Bundle bundle = getIntent().getExtras();
        // getExtras is used without a null check, so the starting intent must carry extras. "From"
        // is read only when "mode" is present, and it defaults to 0 if it is absent.
        if (bundle.containsKey("mode")) {
            this.mode = bundle.getInt("mode");
            this.from = bundle.getInt("From");
        }
        this.log.info("onCreate - mode:" + this.mode + ", from:" + this.from);

        // without a mode there is nothing to do here
        if (this.mode == -1) {
            // finish only schedules the close; the rest of onCreate still runs, including posting
            // the delayed measurement request.
            this.finish();
        }

        // get device locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        // define own delimiter
        symbols.setDecimalSeparator(getString(R.string.separator).charAt(0));
        // create our own format
        DecimalFormat df = new DecimalFormat("0.0");
        // set the new formatting symbols
        df.setDecimalFormatSymbols(symbols);

        // Initiate BLE API
        try {
            // Uses the application context. If getInstance throws, mBleApi stays null and the
            // delayed request below is skipped.
            this.mBleApi = BleApi.getInstance(getApplicationContext());
        } catch (BleNotEnableException e) {
            this.log.error(TAG + "Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            this.log.error(TAG + "Ble feature is not supported.", e);
            e.printStackTrace();
        }

        displayToolbar();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (SBF73UserAllocation.this.mBleApi != null) {
                    SBF73UserAllocation.this.mBleApi.takeRefMeasurement();
                }
            }
        }, 700);
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ((ImageView) toolbar.findViewById(R.id.ivInfo)).setVisibility(View.GONE);
        ((TextView) toolbar.findViewById(R.id.tvSave)).setVisibility(View.GONE);
    }

    /**
     * Otto subscriber. It switches to the UI thread because both branches either show a dialog or
     * start an activity.
     */
    @Subscribe
    public void onTakeMeasurementResponse(final TakeMeasurementResponse event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // responses 2 and 3 ask the user to restart the measurement
                if (event.getResponseValue() == 3 || event.getResponseValue() == 2) {
                    showRestartScaleDialog();
                } else {
                    openTabActivity();
                }
            }
        });
    }

    /**
     * Requests the reference measurement again each time this event arrives, without reading the
     * event's content.
     */
    @Subscribe
    public void onCheckAssignUserStatus(final CheckAssignUserStatus event) {
        if (mBleApi != null) {
            log.debug(TAG + " SBF73 Workflow onCheckAssignUserStatus takeRefMeasurement again");
            mBleApi.takeRefMeasurement();
        }
    }

    /**
     * Any received measurement ends this step; the event's data is not read here.
     */
    @Subscribe
    public void onReceivedMeasurement(final ReceivedMeasurement event) {
        log.debug(TAG + " SBF73 Workflow open tab activity");
        openTabActivity();
    }

    /**
     * Mode 0 keeps the scale connected and leaves the stored list untouched. Any other mode
     * disconnects, sets transfer mode 0 and refills BleApi.allScaleList with the device relations
     * for Constants.USER_ID. It then sets Constants.isGotoScale and
     * TabbedActivity.isFromOtherActivity, closes the SBF73 setup screens, starts TabbedActivity
     * and finishes this activity.
     */
    private void openTabActivity() {
        if (this.mode != 0) {
            this.mBleApi.disconnectDevice();
            this.mBleApi.setScaleDataTransferMode(0);

            // clear and add all scale list
            BleApi.allScaleList.clear();
            BleApi.allScaleList.addAll(this.deviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID));
        }

        Constants.isGotoScale = true;
        ApplicationMgmt.closeSbf73PairingSelectionActivity();
        ApplicationMgmt.closeSbf73SelectedScaleSettings();
        ApplicationMgmt.closeSbf73UserManagement();
        ApplicationMgmt.closeSbf73CreateNewUserScreen();
        ApplicationMgmt.closeSbf73UserSettings();
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        Intent i = new Intent(this, TabbedActivity.class);
        TabbedActivity.isFromOtherActivity = true;
        startActivity(i);
        this.finish();
    }

    /**
     * The dialog is not cancelable, so the user must choose Restart, which requests a new
     * reference measurement, or Cancel, which only closes it. Any dialog that is already showing
     * is dismissed first, so only one is open at a time.
     */
    public void showRestartScaleDialog() {
        // create a message builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set title and message in builder
        builder.setTitle(getResources().getString(R.string.SBF72_initial_measurement));
        builder.setMessage(getResources().getString(R.string.SBF72_initialMeasurement_Message));
        builder.setCancelable(false);
        // set Positive
        builder.setPositiveButton(getResources().getString(R.string.SBF72_Restart), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                mBleApi.takeRefMeasurement();

            }
        });

        // set Negative button
        builder.setNegativeButton(getResources().getString(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dissmiss the alert dialog
                alertDialog.dismiss();
            }
        });

        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }

        // create the alert dialog with the
        // alert dialog builder instance

        this.alertDialog = builder.create();
        // show the alert dialog
        this.alertDialog.show();

    }

    /**
     * onResume also calls this directly when the connection check fails. It closes the SBF73 user
     * and settings screens and this activity on the UI thread.
     */
    @Subscribe
    public void onDeviceDisconnected(SBF73DeviceDisconnected event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationMgmt.closeSbf73UserSettings();
                ApplicationMgmt.closeSbf73UserManagement();
                ApplicationMgmt.closeSbf73SelectedScaleSettings();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBleApi = checkConnectionStatus(this, "SBF73", mBleApi);
        if(mBleApi == null){
            onDeviceDisconnected(new SBF73DeviceDisconnected());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleApi.unRegisterForNotifications(this);
    }

    /**
     * Mode 0 takes the default back action and mode 2 leaves for the tab screen. For any other
     * mode, From 1 closes the user screens, sets Constants.isFromUserAllocation and goes back, and
     * every remaining case opens the scale settings screen. For example, mode 1 with From 0 opens
     * SBF73SelectedScaleSettings.
     */
    @Override
    public void onBackPressed() {
        /*
         * if intent from First Scale the close the activity
         */
        if (this.mode == 0) {
            super.onBackPressed();
        } else if (this.mode == 2) {
            openTabActivity();
        } else if (from == 1) {
            ApplicationMgmt.closeSbf73UserManagement();
            ApplicationMgmt.closeSbf73UserSettings();
            ApplicationMgmt.closeSbf73EnterPinExistingUser();
            ApplicationMgmt.closeSbf73CreateNewUserScreen();
            Constants.isFromUserAllocation = true;
            super.onBackPressed();
        } else {
            moveToSettingScreen();
        }
    }

    /**
     * Function for move to setting screen
     */
    private void moveToSettingScreen() {
        // Passes the stored SBF73 device as the extra "device". finish runs before startActivity,
        // so the override below sets Constants.IS_NEW_TASK before the settings screen is started.
        Intent intent = new Intent(this, SBF73SelectedScaleSettings.class);
        ApplicationMgmt.closeSbf73PairingSelectionActivity();
        ApplicationMgmt.closeSbf73UserManagement();

        ApplicationMgmt.closeSbf73UserSettings();
        intent.putExtra("device",
                DeviceDataHelper.getDevice("SBF73"));
        finish();
        startActivity(intent);

    }

    /**
     * Each finish, including those reached from back handling, openTabActivity and the disconnect
     * handler, also sets the shared Constants.IS_NEW_TASK flag to true.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

}
