/*
 * Lets an existing user of an SBF72 scale enter the PIN the scale shows, sends that PIN over BLE
 * and moves on to the user allocation screen when the scale accepts it. onCreate runs the setup
 * steps in a fixed order, and getData reads the user profile from the intent and asks the scale to
 * show its consent code for that user index. The button calls startEnterPinProcess, which shows a
 * progress dialog, copies the profile and PIN into the shared Constants.currentSBF72User and calls
 * bleApi.reconnectService. Otto events then settle the result: CheckAssignUserStatus closes the
 * dialog, and a disconnect closes the screen. The flags isEnteredPin and isEnteredPinCorrect carry
 * state between the button, the dialog listener, the event handlers and a background wait thread.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF72DeviceEnterPINExistingUserActivity extends BaseActivity {
    private static final String TAG = SBF72DeviceEnterPINExistingUserActivity.class.getSimpleName();			// debugging purpose
    private SharedPreferences synchronizationPreferences;
    /**
     * Static, so it is shared by every instance of this activity; each initVariables call replaces
     * it with a dialog tied to the newest instance.
     */
    public static ProgressDialog progressDialog;
    private Bundle bndArgs;
    EditText editText_enterPin_pin;
    private BleApi bleApi;
    private Button btnCommonSbf72;
    private int insertedRecordId;
    private int insertDataCount;
    private static boolean isUpdateData = false;

    private Logger log = null;

    private DeviceDataHelper mDeviceDataHelper = null;
    private SharedPreferences sharedPreferences=null;
    private GewichtDataHelper scaleDatahelper = null;

    private int UserIndex = 0;
    private String DOB = null;
    private String currentScaleName = "SBF72";
    private int gender = 0;
    private int height = 0;
    private String UserInitial = "";
    private int ActivityLevel = 3;

    /**
     * Volatile because the wait thread started in startEnterPinProcess reads it while the UI
     * thread and the dismiss listener clear it.
     */
    private volatile boolean isEnteredPin = false;
    private boolean isEnteredPinCorrect = false;
    private boolean isScaleUserSelected = false;
    DeviceClientDetails deviceData = new  DeviceClientDetails();

    private String uuidReceivedFromServer = "";
    private String currentAccessToken = "";
	private int from = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_enter_pinexisting_user);

        // initViews has to run first because displayToolbar puts the click listener on
        // btnCommonSbf72, which initViews looks up. loadData has to run after initVariables
        // because getData needs bndArgs, log and bleApi.
        initViews();
        initVariables();
        postInitViews();
        addListeners();
        loadData();
    }

    public void initVariables() {
        bndArgs = getIntent().getExtras();
        log = LoggerFactory.getLogger("scale_log");
        mDeviceDataHelper = new DeviceDataHelper(this);

        progressDialog = new ProgressDialog(this);
        scaleDatahelper=new GewichtDataHelper(this);

        // Sets a global in BleConstants, so other BLE code sees the settings operation while this
        // screen is in use.
        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation();
        synchronizationPreferences = getSharedPreferences("Synchronization", MODE_PRIVATE);

        try {
            // If getInstance throws, the exception is swallowed and bleApi stays null; onResume
            // then calls checkConnectionStatus with that null value.
            bleApi = BleApi.getInstance(this);
        } catch (Exception e) {
        }
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        ApplicationMgmt.setSbf72EnterPinExistingUser(this);
    }


    public void initViews() {
        editText_enterPin_pin = (EditText) findViewById(R.id.editText_enterPin_pin);
        btnCommonSbf72 = (Button) findViewById(R.id.btnCommonSbf72);

        displayToolbar();
    }


    public void loadData() {
        getData();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView acivInfo = toolbar.findViewById(R.id.ivInfo);
        acivInfo.setVisibility(View.GONE);
        TextView acivSave = toolbar.findViewById(R.id.tvSave);
        acivSave.setVisibility(View.GONE);
        TextView tvNextBtn = toolbar.findViewById(R.id.tvNextBtn);
        tvNextBtn.setVisibility(View.GONE);
        btnCommonSbf72.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEnterPinProcess();
            }
        });
    }


    public void addListeners() {

    }

    public void getData() {
        // Fields are read only when the "UserIndex" extra is present. Otherwise they keep their
        // defaults (index 0, activity level 3, gender and height 0, DOB null) and no consent code
        // is requested.
        if (bndArgs != null)
            if (bndArgs.containsKey("UserIndex")) {
                UserIndex = bndArgs.getInt("UserIndex", 0);
                DOB = bndArgs.getString("DateOfBirth");
                // Keeps the date part and replaces the time with the literal zeros in the pattern,
                // e.g. "1980-05-17T14:30:12.500" becomes "1980-05-17T00:00:00.000". If parsing
                // fails, DOB keeps the raw string from the intent.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000");
                if (DOB != null) {
                    try {
                        java.util.Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(DOB);
                        DOB = formatter.format(date);
                    } catch (Exception ex) {
                        log.error(TAG + " " + ex.getMessage().toString());
                    }
                }

                gender = bndArgs.getInt("Gender", 0);
                ActivityLevel = bndArgs.getInt("ActivityLevel", 3);
                height = bndArgs.getInt("Height", 0);
                UserInitial = bndArgs.getString("UserInitial");
                // Asks the scale to show the consent code for this user slot, and the user types
                // that code into the PIN field.
                bleApi.showConsentCodeForExistingUser(UserIndex);
            }

    }

    private void startEnterPinProcess() {
        // An empty field only shows a hint dialog. Any other text goes to Integer.parseInt further
        // down, e.g. "0042" becomes PIN 42.
        if (editText_enterPin_pin.getText().toString().equals("")) {
            EnterPinDialog();
        } else {
            // Stays true until a response of value 5 or the dismissal of the progress dialog clears
            // it. The waiting thread below loops on it, checking once per second.
            isEnteredPin = true;
            progressDialog.setTitle("");
            progressDialog.setMessage(getResources().getString(R.string.MoreScreen_Menu_Synchronization));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.setCancelable(false);
            // Runs on every dismissal, including the one from onPause and the one from
            // onCheckAssignUserStatus. The wrong-PIN dialog appears whenever isEnteredPinCorrect
            // is still false at that moment.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isEnteredPin = false;
                    if (!isEnteredPinCorrect)
                        showWrongPinDialog();
                }
            });
            progressDialog.show();

            // Produces no result. It only sleeps in one-second steps until isEnteredPin turns
            // false, so the UI thread is never blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        while (isEnteredPin) {
                            Thread.sleep(1000);
                        }
                    } catch (Exception ex) {

                    }
                }
            }).start();

            int pin = Integer.parseInt(editText_enterPin_pin.getText().toString());
            // currentScaleName is set to "SBF72" and never changed here, so this branch always
            // runs.
            if ("SBF72".equalsIgnoreCase(currentScaleName))
                reconnectService(UserIndex, pin);
        }
    }

    private void EnterPinDialog() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SBF72_enter_PIN))
                .setMessage(getResources().getString(
                        R.string.SBF72_EnterPIN_message));

        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.Btn_Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showWrongPinDialog() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SBF72_wrong_PIN))
                .setMessage(getResources().getString(
                        R.string.SBF72_wrongPIN_Message));
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.Btn_Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkConnectionStatus may return null, and null is handled like a disconnect event,
        // which closes this screen.
        bleApi = checkConnectionStatus(this, currentScaleName, bleApi);
        if (bleApi == null) {
            onDeviceDisconnected(new SBF72DeviceDisconnected());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregister us from future notifications
        BleApi.unRegisterForNotifications(this);
        // make sure progress dialog is closed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onPause();
    }
    public void onDestroyView() {

    }

    public void postInitViews() {

    }


    private void receiveTakeMeasurementResponse(final Intent receivedIntent) {
        int responseValue = receivedIntent.getIntExtra("ResponseValue", -1);

        log.debug(TAG + " : =>  ReceiveTakeMeasurementResponse : responseValue => " + responseValue);
        // Value 5 clears both flags: it marks the PIN as not correct and ends the wait thread's
        // loop. Other values, including the default -1 for a missing extra, change nothing.
        if (responseValue == 5) {
            isEnteredPinCorrect = false;
            isEnteredPin = false;

        }
    }


    /**
     * The work moves to the UI thread because it dismisses the dialog and starts an activity. A
     * PIN the scale rejects only dismisses the dialog, so the dismiss listener shows the wrong-PIN
     * dialog because isEnteredPinCorrect is still false.
     */
    @Subscribe
    public void onCheckAssignUserStatus(final CheckAssignUserStatus assignUserStatus) {
        log.debug(TAG + " SBF72 Workflow assign user successfully");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("SBF72".equalsIgnoreCase(currentScaleName)) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // Both flags are set before moving on, so a later dismissal or back press
                    // treats the PIN as accepted.
                    if (assignUserStatus.isPinRight()) {
                        isScaleUserSelected = true;
                        isEnteredPinCorrect = true;
                        log.debug(TAG + " SBF72 Workflow after assign user move to Scale setting screen");
                        moveToAllocationScreen();
                    }
                }
            }
        });
    }

    private void moveToAllocationScreen() {
        Intent userListScreen = new Intent(SBF72DeviceEnterPINExistingUserActivity.this, SBF72UserAllocation.class);
        // Extras read by SBF72UserAllocation: mode 1, and the value of the from field under
        // "From".
        userListScreen.putExtra("mode", 1);
		userListScreen.putExtra("From", from);
        startActivity(userListScreen);
    }

    @Override
    public void onBackPressed() {
        // Leaving without an accepted PIN replaces the shared user object with an empty one, so
        // the profile and PIN written by reconnectService do not stay behind.
        if (!isEnteredPinCorrect)
            Constants.currentSBF72User = new DeviceClientDetails();
        super.onBackPressed();
    }

    @Subscribe
    public void onDeviceDisconnected(SBF72DeviceDisconnected isDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the related scale settings screens through ApplicationMgmt before this
                // activity finishes.
                ApplicationMgmt.closeSbf72SelectedScaleSettings();
                finish();
            }
        });
    }

    @Override
    public boolean haveInternet() {
        return Utilities.isInternetTobeUsed(SBF72DeviceEnterPINExistingUserActivity.this);
    }

    private void showAlertMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert_Header));
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.Btn_Ok), null);
        builder.create().show();

    }

    public void reconnectService(int userIndex, int pinCode) {
        // The shared Constants.currentSBF72User is filled before the BLE call, so the profile with
        // the typed PIN is already in place when the scale's reply comes in. Gender, height and
        // activity level come from getData or keep their defaults.
        Constants.currentSBF72User.setDob(DOB);
        Constants.currentSBF72User.setGender(gender);
        Constants.currentSBF72User.setHeight(height);
        Constants.currentSBF72User.setConsentCode(pinCode);
        Constants.currentSBF72User.setUserIndex(userIndex);
        Constants.currentSBF72User.setActivityLevel(ActivityLevel);
        Constants.currentSBF72User.setInitial(UserInitial);

        bleApi.reconnectService(userIndex, pinCode);
    }
}
