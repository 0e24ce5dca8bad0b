/*
 * Shows the scale's live weight while the screen is visible, and closes the screen when the scale
 * reports a measurement, completes one or disconnects. onResume and onPause switch the scale data
 * transfer mode between 2 and 0. They also register this object on the BleApi notification bus,
 * whose @Subscribe handlers move to the UI thread before touching views or state. A one-shot
 * timer, rearmed by each reading that is not yet fixed, forces a disconnect if no further live
 * weight arrives within ten seconds. When the scale reports a measurement with no user, a dialog
 * lets the user claim it; later handlers then assign it, delete it from the scale and set the
 * user's weight, passing the measurement along in a shared field.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.scale.WeightFragmentNew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementDeleted;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.events.UpdateWeightGuageEvent;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveWeightActivity extends BaseActivity implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    /**
     * Scale requests in the unknown-measurement steps are made inside the strings built for this
     * logger's debug calls, so they run whatever the log level is.
     */
    private final Logger log_api = LoggerFactory.getLogger("api_log");

    private static final String TAG = "WeightFragmentNew";

    private BleApi mBleApi = null;
    private TextView tvLiveWeightValue = null;
    private TextView tvLiveWeightUnit = null;
    private ImageButton btnAddLiveWeight = null;
    private Typeface mDigitalTypeFace = null;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the 100 ms
     * delayed scale requests below run there.
     */
    private Handler mHandler = new Handler();

    /**
     * True until the first live reading after resume or after a measurement event; that first
     * reading only refreshes the unit label and its value is not shown.
     */
    private boolean isFirstTimeLiveWeight = true;

    private Timer mTimer = null;
    private LiveWeightTimerTask mLiveWeightTimerTask = null;
    /**
     * Records whether onPause cancelled a pending disconnect timer, so onResume can arm a fresh
     * one.
     */
    private boolean isTimerArmedAtPause = false;
    /**
     * Seconds between timer runs: reScheduleTimer turns 10 into a 10,000 ms period, while the
     * first run always comes 10,000 ms after arming.
     */
    private static final int LIVE_WEIGHT_INVALIDATE = 10;
    /**
     * Unassigned measurement from the device configuration, written in
     * onUnknownMeasurementReceived and read by the later assign, delete and set-weight steps.
     */
    private ScaleMeasurement unKnownMeasurementFromLiveWeight = null;

    /**
     * Static, so it is shared by every instance in the process; it keeps a second assignment
     * dialog from opening and is cleared by the dialog buttons, cancellation and finish().
     */
    private static boolean isDialogAlreadyOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_weight);

        // Without BLE hardware, or when getInstance throws, mBleApi stays null, and the later
        // scale calls are mostly guarded by a null check.
        if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            try {
                mBleApi = BleApi.getInstance(getApplicationContext());
                mBleApi.setScaleDataTransferMode(2);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled." + e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported. " + e.getMessage());
                e.printStackTrace();
            }
        }

        mDigitalTypeFace = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");

        btnAddLiveWeight = (ImageButton) findViewById(R.id.btnAddLiveWeight);
        tvLiveWeightValue = (TextView) findViewById(R.id.tvLiveWeightValue);
        tvLiveWeightUnit = (TextView) findViewById(R.id.tvLiveWeightUnit);

        // "Imperial" selects pounds; any other METRIC_FORMAT value selects kilograms.
        if (Constants.METRIC_FORMAT.equals("Imperial")) {
            tvLiveWeightUnit.setText(R.string.Unit_lb);
        } else {
            tvLiveWeightUnit.setText(R.string.Unit_Kg);
        }
        tvLiveWeightValue.setTypeface(mDigitalTypeFace);

        btnAddLiveWeight.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so the first live reading after returning only refreshes the unit.
        isFirstTimeLiveWeight = true;
        if (mBleApi != null) {
            mBleApi.setScaleDataTransferMode(2);
        }
        // Registering here and unregistering in onPause limits event delivery to the time the
        // screen is in the foreground.
        BleApi.getNotificationInstance().register(this);
        if (isTimerArmedAtPause) {
            reScheduleTimer(LIVE_WEIGHT_INVALIDATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
        }
        BleApi.getNotificationInstance().unregister(this);
        // TimerTask.cancel() returns true only if it stopped a pending run; the task cancels
        // itself after firing, so once the disconnect has happened this is false and onResume arms
        // nothing.
        isTimerArmedAtPause = mLiveWeightTimerTask != null && mLiveWeightTimerTask.cancel();
        stopTimer();

    }

    @Subscribe
    public void onGetLiveWeight(final GetLiveWeight event) {
        // The work is moved to the UI thread because it touches views and the timer fields.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every live reading clears the pending disconnect, and only a reading that is not
                // yet fixed arms a new one, so a stable weight leaves no timer running.
                stopTimer();
                if (!event.isFixed()) {
                    reScheduleTimer(LIVE_WEIGHT_INVALIDATE);
                }
                if (isFirstTimeLiveWeight) {
                    isFirstTimeLiveWeight = false;

                    if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        tvLiveWeightUnit.setText(R.string.Unit_lb);
                    } else {
                        tvLiveWeightUnit.setText(R.string.Unit_Kg);
                    }
                } else {
                    // The event weight is treated as kilograms and converted only for the Imperial
                    // setting before formatting.
                    double weight = event.getWeight();
                    if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        tvLiveWeightUnit.setText(R.string.Unit_lb);
                        weight = Utilities.convertKgToPound(weight, true);
                    } else {
                        tvLiveWeightValue.setText(R.string.Unit_Kg);
                    }
                    tvLiveWeightValue.setText(getCulturedNo(weight));
                }
            }
        });
    }

    @Subscribe
    public void onMeasurementReceived(final MeasurementReceived event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFirstTimeLiveWeight = true;
                // A zero timestamp ends the screen; any other value only resets the first-reading
                // flag. The same event also reaches onAssignMeasurementFromTimestamp.
                if (event.getTimeStamp() == 0) {
                    finish();
                }
            }
        });
    }

    @Subscribe
    public void onMeasurementCompleted(final MeasurementCompleted event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A completed measurement always ends the screen.
                isFirstTimeLiveWeight = true;
                finish();
            }
        });
    }

    /**
     * Builds a new Timer on each call, and both callers reach it after stopTimer has run. The
     * argument sets only the period: with 10 the task would repeat every 10,000 ms, but it cancels
     * itself on its first run.
     */
    private void reScheduleTimer(int seconds) {
        mTimer = new Timer();
        mLiveWeightTimerTask = new LiveWeightTimerTask();
        mTimer.schedule(mLiveWeightTimerTask, 10000L, seconds * 1000L);
    }

    /**
     * Does nothing when nothing is armed; both references are nulled so a repeated call is
     * harmless.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        if (mLiveWeightTimerTask != null) {
            mLiveWeightTimerTask.cancel();
            mLiveWeightTimerTask = null;
        }
    }

    @Subscribe
    public void onUnKnownMeasurementRecordFound(final UnknownMeasurementsReceived event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log_api.debug(TAG + " onUnKnownMeasurementRecordFound :: UUID : " + event.getUuid()
                        + " :: CurrentUserUUID : " + Constants.currentBF800User.getUuid());
                isFirstTimeLiveWeight = true;
                // The dialog is offered only when the event uuid is 0, the current user's uuid is
                // positive, and the scale is in transfer mode 2; anything else ends the screen.
                // Example: event uuid 0, user uuid 3, mode 2 shows the dialog unless one is
                // already open.
                if (event.getUuid() == 0 && Constants.currentBF800User.getUuid() > 0 && mBleApi != null
                        && mBleApi.getScaleDataTransferMode() == 2) {
                    log_api.debug("UnkownMeasurement Received.");
                    if (!isDialogAlreadyOpen) {
                        showUnkonwnMeasurementAssignmentDialog();
                    }
                } else {
                    isFirstTimeLiveWeight = true;
                    finish();
                }
            }
        });
    }

    private void showUnkonwnMeasurementAssignmentDialog() {
        // Set before the dialog is built so a repeated event cannot open a second one.
        isDialogAlreadyOpen = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alert_Header);
        builder.setMessage(R.string.unkown_measurement_meassage)
                .setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isDialogAlreadyOpen = false;
                        log_api.debug("Click on No");
                        dialog.cancel();
                        finish();
                    }
                });

        // With cancelable set to false, back or an outside touch does not close it, so one of the
        // two buttons must be chosen.
        builder.setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isDialogAlreadyOpen = false;
                dialog.cancel();
                log_api.debug("Click on Yes : isScaleConnected : " + BleConstants.mIsScaleConnected + "  :: UnknownMeasurementCount : "
                        + Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());
                if (BleConstants.mIsScaleConnected) {
                    // The request for the unknown measurements is made inside the log message, and
                    // its result, 1 or not, is only logged. Nothing is requested when the
                    // configured unknown count is zero.
                    if (mBleApi != null && Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() > 0) {
                        log_api.debug(TAG + " showUnkonwnMeasurementAssignmentDialog get unknown measurement write successfully : "
                                + (mBleApi.getUnknownMeasurements() == 1));
                    }
                } else {
                    // With the scale disconnected, the user gets an alert whose OK button ends the
                    // screen.
                    showAlertDialog(getResources().getString(R.string.unkown_measurement_Scale_Disconnect));
                }
            }
        });
        // dialog.cancel() in both buttons also fires this listener, clearing the flag again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isDialogAlreadyOpen = false;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Alert_Header));
        builder.setMessage(msg);

        builder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Posts UpdateWeightGuageEvent on the same notification bus for other subscribers
                // before closing.
                BleApi.getNotificationInstance().post(new UpdateWeightGuageEvent());
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Subscribe
    public void onUnknownMeasurementReceived(final UnknownMeasurementReceived event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log_api.debug("onUnknownMeasurementReceived : Count : " + event.getCount());
                // A zero or negative count does nothing.
                if (event.getCount() > 0) {
                    if (mBleApi != null) {
                        log_api.debug("Received all unknown measurements.");
                        unKnownMeasurementFromLiveWeight = null;
                        // Takes the first entry of the configuration's unknown list, which must be
                        // non-empty whenever the event count is positive, or get(0) throws.
                        unKnownMeasurementFromLiveWeight = Constants.BF800DeviceConfiguration.getUnknownMeasurements().get(0);
                        log_api.debug("Assigning latest unknown measurement to user uuid : " + Constants.currentBF800User.getUuid()
                                + " UnKnown measurement size : " + Constants.BF800DeviceConfiguration.getUnknownMeasurements().size());

                        // Sent 100 ms later on the main-thread handler. The timestamp is narrowed
                        // to int, and the assign result, 1 or not, is only logged.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //assign measurement to current user
                                log_api.debug(TAG
                                        + " onUnknownMeasurementReceived assign measurement to current user successfully  : "
                                        + (mBleApi.assignMeasurementToUser(Constants.currentBF800User.getUuid(), (int) unKnownMeasurementFromLiveWeight
                                                .getMeasurementTimeStamp(), Float.valueOf(unKnownMeasurementFromLiveWeight.getWeightKg()).floatValue(), unKnownMeasurementFromLiveWeight
                                                .getImpedances(), unKnownMeasurementFromLiveWeight.getScaleMeasurementID()) == 1));
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    @Subscribe
    public void onAssignMeasurementFromTimestamp(MeasurementReceived event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs for every MeasurementReceived but acts only after an unknown measurement
                // has been stored; it then deletes that measurement from the scale by its scale ID
                // after 100 ms.
                if (mBleApi != null && unKnownMeasurementFromLiveWeight != null) {
                    log_api.debug("Latest unknown measurement assign successfully.");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //delete unknown measurement
                            log_api.debug(TAG
                                    + " onAssignMeasurementFromTimestamp after assign measurement delete measurement successfully  : "
                                    + (mBleApi.deleteUnknownMeasurement(unKnownMeasurementFromLiveWeight.getScaleMeasurementID()) == 1));
                        }
                    }, 100);
                }
            }
        });
    }

    @Subscribe
    public void onUnknownMeasurementDeleted(UnknownMeasurementDeleted event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log_api.debug("Latest unknown measurement deleted.");
                // setUserWeight uses the stored measurement's weight, body fat and timestamp. Any
                // exception, such as a null stored measurement, is printed and skips finish().
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //setUser weight and body fat and user last sync time stamp
                            log_api.debug(TAG
                                    + " onUnknownMeasurementDeleted after delete measurement set user weight successfully: "
                                    + (mBleApi.setUserWeight(Constants.currentBF800User.getUuid(),
                                            unKnownMeasurementFromLiveWeight.getWeightKg(),
                                            unKnownMeasurementFromLiveWeight.getBodyFatPct(),
                                            unKnownMeasurementFromLiveWeight
                                                    .getMeasurementTimeStamp()) == 1));

                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, 100);
                log_api.debug("User weight & BF set base on latest measurement.");

                // The configured unknown count drops by one at once, before the delayed
                // setUserWeight runs; for example 3 becomes 2.
                Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() - 1);
            }
        });
    }

    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty id list leaves the shared list as it was; otherwise the list is
                // replaced by these ids and isFromLiveWeightScreen is set.
                if (event.getMeasurementId() != null && event.getMeasurementId().size() > 0) {
                    Constants.mInsertedMeasurmentList.clear();
                    Constants.isFromLiveWeightScreen = true;
                    Constants.mInsertedMeasurmentList.addAll(event.getMeasurementId());
                }
            }
        });
    }

    /**
     * Uses the default locale's symbols but takes the decimal separator from the first character
     * of R.string.separator, with half-up rounding and exactly one decimal: 72.46 gives "72.5" and
     * 70 gives "70.0" with '.', or "72,5" with ','.
     */
    private String getCulturedNo(double value) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        decimalFormatSymbols.setDecimalSeparator(getResources().getString(R.string.separator).charAt(0));

        DecimalFormat df = new DecimalFormat();
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(1);
        df.setDecimalFormatSymbols(decimalFormatSymbols);

        return df.format(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    @Override
    public void finish() {
        // Each finish() call, from the event handlers and dialogs alike, also clears the static
        // dialog flag and sets IS_NEW_TASK.
        super.finish();
        isDialogAlreadyOpen = false;
        Constants.IS_NEW_TASK = true;
    }

    @Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Runs on the Timer's background thread, forces the scale to disconnect, and cancels itself so
     * the period set in reScheduleTimer never applies.
     */
    private class LiveWeightTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mBleApi != null) {
                mBleApi.forceDisconnect();
            }
            cancel();
        }
    }

}
