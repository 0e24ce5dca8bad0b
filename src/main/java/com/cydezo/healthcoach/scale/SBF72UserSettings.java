/*
 * Screen where the user picks an activity level from 1 to 5 on a five-step seek bar for a scale
 * user, and then either creates a new user on the scale or updates the existing one. The "mode"
 * intent extra picks the path: EXISTING fills the screen from the shared current scale user and
 * writes any changes over BLE on back press, while APP_USER shows a next button that chooses a
 * uuid and calls createUser. The uuid comes from a stored record, from a local range for guests or
 * offline use, or from a server through two chained AsyncTasks. The scale flow then runs through
 * event-bus callbacks: the create-user response triggers writeUserData, and its success opens the
 * allocation screen. One progress dialog and a ten-second timeout runnable are shared across these
 * steps, and a disconnect dismisses both and finishes the activity.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetMaxUUIDfromUserDevicesService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.CreateNewUserResponse;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.WriteUserDataSuccess;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF72UserSettings extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnClickListener {

    /**
     * Values of the "mode" extra. Only EXISTING and APP_USER get their own handling here; with any
     * other mode, including the default -1, onCreate runs neither branch and onNextMenuClicked
     * does nothing.
     */
    public static final int APP_USER = 1;
    public static final int SCALE_USER = 2;
    public static final int EXISTING = 0;

    private static final String TAG = "SBF72UserSettings";

    private Logger log = null;

    private BleApi mBleApi = null;

    private Button btnCommonSbf72;

    private SeekBar sbActivityLevel = null;
    private TextView tvActivityLevelDesc = null;
    /**
     * Last seek bar position plus one, so always 1 to 5; written only by onProgressChanged.
     */
    private int activityLevel = 0;
    private TextView indicatorText1, indicatorText2, indicatorText3, indicatorText4, indicatorText5;
    private int mode = -1;
    /**
     * In both handled modes onCreate replaces this with Constants.currentSBF72User, so every
     * setter call below changes that shared object.
     */
    private DeviceClientDetails currentUser = new DeviceClientDetails();
    /**
     * For APP_USER, the record stored for this device configuration's relationship id; it may be
     * null, and a uuid above zero means its uuid, initial and level are reused.
     */
    private DeviceClientDetails deletedUser = new DeviceClientDetails();
    private DeviceDataHelper deviceDataHelper = null;

    private String currentAccessToken = "";
    /**
     * Filled in the background by GetMaxUuidTask and read in its onPostExecute; an empty value
     * means no user is created.
     */
    private String uuidReceivedFromServer = "";
    /**
     * Created lazily once and then reused by both showSearchingProgressDialog and
     * CheckSyncVersion.
     */
    private ProgressDialog progressDialog = null;
    private int from = 0;
    private boolean isFirstResponse = true;
    private SharedPreferences synchronizationPreferences = null;

    private Handler mHandler = new Handler();

    /**
     * Posted ten seconds after each showSearchingProgressDialog call so the dialog cannot block
     * the screen forever if the scale never answers; dismissProgress removes any pending posts.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_user_settings);

        // The starting intent is expected to carry extras; "From" is read only when "mode" is
        // present, otherwise mode stays -1 and from stays 0.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("mode")) {
            mode = extras.getInt("mode");
            from = extras.getInt("From");
        }

        log = LoggerFactory.getLogger(SBF72UserSettings.class);
        deviceDataHelper = new DeviceDataHelper(this);

        sbActivityLevel = (SeekBar) findViewById(R.id.sbActivityLevel);
        tvActivityLevelDesc = (TextView) findViewById(R.id.tvActivityLevelDesc);

        // When the scale is not connected at launch, this runs the disconnect teardown at once,
        // which finishes the activity; the rest of onCreate still runs.
        if (!BluetoothLeApi.isSBF72Connected) {
            onDeviceDisconnected(new SBF72DeviceDisconnected());
        }

        indicatorText1 = (TextView) findViewById(R.id.tv1);
        indicatorText2 = (TextView) findViewById(R.id.tv2);
        indicatorText3 = (TextView) findViewById(R.id.tv3);
        indicatorText4 = (TextView) findViewById(R.id.tv4);
        indicatorText5 = (TextView) findViewById(R.id.tv5);
        btnCommonSbf72 = (Button) findViewById(R.id.btnCommonSbf72);

        sbActivityLevel.setOnSeekBarChangeListener(this);
        sbActivityLevel.setOnTouchListener(this);
        // A max of 4 gives five positions, 0 to 4, which map to activity levels 1 to 5 by adding
        // one. The listener is attached first, so the default position 2 also fires
        // onProgressChanged and shows the level-3 description.
        sbActivityLevel.setMax(4);
        sbActivityLevel.setProgress(2);
        // Both the track and the thumb get the same tint.
        sbActivityLevel.getProgressDrawable().setColorFilter(getResources().getColor(R.color.scale_settings_activity_selection_seekbar), PorterDuff.Mode.SRC_IN);
        sbActivityLevel.getThumb().setColorFilter(getResources().getColor(R.color.scale_settings_activity_selection_seekbar), PorterDuff.Mode.SRC_IN);

        synchronizationPreferences = getSharedPreferences("Synchronization", MODE_PRIVATE);

        try {
            // If either exception below is thrown, mBleApi stays null here; onResume later
            // replaces it with the result of checkConnectionStatus and tears down if that is null.
            mBleApi = BleApi.getInstance(this);
            mBleApi.setScaleDataTransferMode(1);
        } catch (BleNotEnableException e) {
            log.error("Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            //Device does not support Ble
            log.error("Ble feature is not supported.", e);
            e.printStackTrace();
        }

        // Existing users only see their saved level, with no next button; any change is written
        // back in onBackPressed.
        if (mode == EXISTING) {
            currentUser = Constants.currentSBF72User;
            setValues();
            btnCommonSbf72.setVisibility(View.GONE);
        } else if (mode == APP_USER) {
            btnCommonSbf72.setVisibility(View.VISIBLE);
            btnCommonSbf72.setOnClickListener(this);

            deletedUser = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());

            // The user the scale layer stores once it is on the scale (its uuid and offline mark set below).
            currentUser = Constants.currentSBF72User;

            // Reuse the earlier user's initial, level and uuid; setValues moves the seek bar to
            // that level, e.g. level 4 becomes position 3.
            if (deletedUser != null && deletedUser.getUuid() > 0) {
                currentUser.setInitial(deletedUser.getInitial());
                currentUser.setActivityLevel(deletedUser.getActivityLevel());
                currentUser.setUuid(deletedUser.getUuid());
                setValues();
            }

            // The profile values from Constants always override; the level is then read from the
            // seek bar, which setValues may just have moved.
            currentUser.setGender(Constants.Gender);
            currentUser.setHeight(Constants.HeightCM);
            currentUser.setDob(Constants.DOB);
            Log.d("DOB", "Create->" + currentUser.getDob());
            currentUser.setDeviceClientRelationshipId(Constants.SBF72DeviceConfiguration.getId());
            currentUser.setActivityLevel(sbActivityLevel.getProgress() + 1);
        }

        displayToolbar();

        ApplicationMgmt.setSbf72UserSettings(this);
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCommonSbf72) {
            isFirstResponse = true;
            onNextMenuClicked();
        }
    }

    /**
     * Picks the uuid for a new scale user in this order: the reused record's uuid, otherwise the
     * uuid already stored for Constants.USER_ID (0 when there is none), which is then adjusted by
     * the guest, online or offline branch.
     */
    private void onNextMenuClicked() {
        if (mode != EXISTING) {
            if (mode == APP_USER) {
                if (deletedUser != null && deletedUser.getUuid() > 0)
                    createUser(deletedUser.getUuid());
                else {
                    int uuid = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);

                    if (Constants.IS_GUEST) {
                        // A fresh guest uuid starts at 101 and ends one above the highest device
                        // uuid in the range 101 to 998. For device users 5, 101 and 104, the loop
                        // skips 5, turns 101 into 102 and 104 into 105, giving 105.
                        if (uuid == 0) {
                            uuid = 101;
                            for (DeviceClientDetails user : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
                                if (user.getUuid() >= uuid && user.getUuid() < 999) {
                                    uuid = (int) user.getUuid() + 1;
                                }
                            }
                        } else {
                            // A single pass in which each device user whose uuid equals the
                            // current candidate pushes it up by one; candidate 7 with users 7 and
                            // 8 in that order ends at 9.
                            for (DeviceClientDetails user : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
                                if (user.getUuid() == uuid) {
                                    uuid = uuid + 1;
                                }
                            }
                        }

                        currentUser.setOfflineUser(true);
                        createUser(uuid);
                    } else if (haveInternet()) {
                        // Only a user with no known uuid goes to the server; a known uuid is used
                        // directly and the offline flag is left as it is.
                        if (uuid == 0) {
                            currentUser.setOfflineUser(false);
                            new CheckSyncVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            createUser(uuid);
                        }
                    } else {
                        // Offline fallback range starting at 1001. As in the guest branch, the
                        // result is one above the highest uuid already on the device within that
                        // range.
                        if (uuid == 0) {
                            uuid = 1001;
                            for (DeviceClientDetails user : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
                                // The bound is exclusive, so a device user at 9998 gives the
                                // highest possible result, 9999.
                                if (user.getUuid() >= uuid && user.getUuid() < 9999) {
                                    uuid = (int) user.getUuid() + 1;
                                }
                            }
                        } else {
                            for (DeviceClientDetails user : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
                                if (user.getUuid() == uuid) {
                                    uuid = uuid + 1;
                                }
                            }
                        }
                        currentUser.setOfflineUser(true);
                        createUser(uuid);
                    }


                }
            }
        }
    }

    /**
     * Each call posts another timeout. removeCallbacks in dismissProgress clears all of them
     * together, so an old timeout cannot close a later dialog early.
     */
    private void showSearchingProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
        }
        progressDialog.show();
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 10000L);
    }

    /**
     * Shows the dialog, stores the uuid on currentUser and asks the scale to create a user.
     * Constants.DOB is parsed from the part before its last 'T'. If there is no 'T' or the date
     * does not parse, the exception is only logged, the scale call is skipped and the dialog stays
     * until its timeout.
     */
    private void createUser(long uuid) {

        try {
            showSearchingProgressDialog();
            // The uuid goes to the scale layer's user (currentUser), which stores it once the scale has made the user.
            currentUser.setUuid(uuid);
            Date date = null;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            date = simpleDateFormat.parse(Constants.DOB.substring(0, Constants.DOB.lastIndexOf("T")));

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.get(Calendar.YEAR);
            cal.get(Calendar.MONTH);
            cal.get(Calendar.DAY_OF_MONTH);

            currentUser.getGender();

            // The level sent is the seek bar position plus one; the scale's reply arrives as a
            // CreateNewUserResponse event handled by onCreateNewUserResponse.
            mBleApi.creteNewUser(sbActivityLevel.getProgress() + 1, "SBF72");
            log.debug(TAG + "SBF72 createUser process start");

        } catch (Exception e) {
            log.error("Error in createUser method", e);
        }

    }

    /**
     * Passes mode and From on unchanged so the allocation screen sees the same flow.
     */
    private void moveToAllocationScreen() {
        Intent intent = new Intent(SBF72UserSettings.this, SBF72UserAllocation.class);
        intent.putExtra("mode", mode);
        intent.putExtra("From", from);
        startActivity(intent);
    }

    private void setValues() {
        Log.d(TAG, "Current Activity Level:" + currentUser.getActivityLevel());
        // Level 1 to 5 becomes position 0 to 4; the progress change then refreshes the description
        // text.
        sbActivityLevel.setProgress(currentUser.getActivityLevel() - 1);
    }

    /**
     * Used as a bus subscriber and also called directly from onCreate and onResume. The teardown
     * runs on the UI thread: it dismisses the dialog and its timeout, closes the two related scale
     * screens through ApplicationMgmt and finishes this one.
     */
    @Subscribe
    public void onDeviceDisconnected(SBF72DeviceDisconnected sbf72DeviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                ApplicationMgmt.closeSbf72UserManagement();
                ApplicationMgmt.closeSbf72SelectedScaleSettings();
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseFragmentActivity.isRecreateUserFlow = false;
        // The returned instance replaces the field; null is treated as a lost connection.
        mBleApi = checkConnectionStatus(this, "SBF72", mBleApi);
        if (mBleApi == null) {
            onDeviceDisconnected(new SBF72DeviceDisconnected());
        }
    }

    @Override
    protected void onPause() {
        // Dismissing first means no dialog or pending timeout outlives the visible screen.
        dismissProgress();
        super.onPause();
        BleApi.unRegisterForNotifications(this);
    }

    private void dismissProgress() {
        if (mHandler != null)
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Position 0 to 4 becomes level 1 to 5. In EXISTING mode currentUser is not touched here,
        // so onBackPressed can compare the seek bar against the saved level.
        activityLevel = progress + 1;
        if (mode != EXISTING) {
            currentUser.setActivityLevel(activityLevel);
        }
        setActivityLevelDescription(activityLevel);
    }

    private void setActivityLevelDescription(int level) {
        String description = "";
        // Any level outside 1 to 5 leaves the text empty.
        switch (level) {
            case 1:
                description = getResources().getString(R.string.DeviceSettings_lblActivityLevel1);
                break;
            case 2:
                description = getResources().getString(R.string.DeviceSettings_lblActivityLevel2);
                break;
            case 3:
                description = getResources().getString(R.string.DeviceSettings_lblActivityLevel3);
                break;
            case 4:
                description = getResources().getString(R.string.DeviceSettings_lblActivityLevel4);
                break;
            case 5:
                description = getResources().getString(R.string.DeviceSettings_lblActivityLevel5);
                break;
        }
        tvActivityLevelDesc.setText(description);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void showAlertMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert_Header));
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.Ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after every finish, including the disconnect path.
        Constants.IS_NEW_TASK = true;
    }

    @Override
    public void onBackPressed() {
        if (mode == EXISTING) {
            // Writes only if the level, date of birth, height or gender differ from the saved
            // user. Here currentUser is Constants.currentSBF72User itself, so the setters below
            // already change that shared object before the BLE write.
            if (sbActivityLevel.getProgress() + 1 != currentUser.getActivityLevel() || !currentUser.getDob().equals(Constants.DOB) || currentUser.getHeight() != Constants.HeightCM || currentUser.getGender() != Constants.Gender) {
                try {
                    currentUser.setInitial("");
                    currentUser.setActivityLevel(sbActivityLevel.getProgress() + 1);
                    currentUser.setDob(Constants.DOB);

                    Date date = null;
                    // The stored DOB must match this full timestamp pattern; a parse failure is
                    // caught and skips the write, but navigation back still happens below.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                    date = simpleDateFormat.parse(currentUser.getDob());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.get(Calendar.YEAR);
                    cal.get(Calendar.MONTH);
                    cal.get(Calendar.DAY_OF_MONTH);

                    mBleApi.writeUserData(currentUser.getInitial(), Constants.HeightCM, Constants.Gender, sbActivityLevel.getProgress() + 1, Constants.DOB, "SBF72", Constants.currentSBF72User.getDatabaseChangeIncrement());
                } catch (Exception e) {
                    log.error(TAG + "SBF72 Error while updating user " + e);
                    e.printStackTrace();
                }
            }
        } else {
            // Other modes only set the flag and leave the scale untouched.
            Constants.isFromUserAllocation = true;
        }
        super.onBackPressed();
    }

    /**
     * Result codes: 7 means the versions match, 8 means they do not, 9 means the request failed. 7
     * leads to GetMaxUuidTask; 8 and 9 close the dialog and show an alert.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Unlike showSearchingProgressDialog, no timeout is posted here, so the dialog stays
            // until onPostExecute or the next task closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SBF72UserSettings.this);
                progressDialog.setTitle("");
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.login_dialog_desc));
            }
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int state = 9;
            try {
                String response = CheckSyncVersionService.callWebErvice();
                // A reply containing a "Message" key leaves state at 9. Boolean.valueOf yields
                // true only for "true" in any letter case, so any other text gives 8.
                if (!response.contains("\"Message\"")) {
                    if (Boolean.valueOf(response)) {
                        state = 7;
                    } else if (!Boolean.valueOf(response)) {
                        state = 8;
                    } else {
                        state = 9;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "CheckSyncVersion", e);
                log.error("CheckSyncVersion - ", e);
                state = 9;
            }
            return state;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 8) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showAlertMessage(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (result == 7) {
                // The dialog stays shown while the uuid is fetched; GetMaxUuidTask closes it.
                new GetMaxUuidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == 9) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showAlertMessage(getResources().getString(R.string.ServerRequest_Msg_Failed));
            }
        }

    }

    /**
     * Gets an access token, checks the user status, saves a changed token and the sync interval,
     * fetches the max uuid and then expires the token. onPostExecute ignores the returned code and
     * relies on uuidReceivedFromServer only. Because that field is reset to empty first, any early
     * return or exception ends with the dialog closed and no user created.
     */
    private class GetMaxUuidTask extends AsyncTask<Long, Void, Integer> {

        @Override
        protected Integer doInBackground(Long... userids) {
            try {
                uuidReceivedFromServer = "";
                String response = "";
                currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID, "");
                response = GetAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(true, currentAccessToken));
                Gson gson = new Gson();
                AccessToken accessToken = gson.fromJson(response, AccessToken.class);


                // Non-valid statuses return codes 3 to 7 before any uuid is fetched; a missing
                // status throws, is caught below and returns -1.
                if (!accessToken.getUserStatus().equals("Valid")) {
                    if (accessToken.getUserStatus().equals("Deleted")) {
                        return 4;
                    } else if (accessToken.getUserStatus().equals("InValid")) {
                        return 3;
                    } else if (accessToken.getUserStatus().equals("Locked")) {
                        return 5;
                    } else if (accessToken.getUserStatus().equals("PasswordReset")) {
                        return 7;
                    } else {
                        return 6;
                    }
                }

                accessToken.setPdfExportStatisticsDate(SBF72UserSettings.this);
                // The token is saved only when the server issued a different one, keyed by the
                // current user id.
                if (!currentAccessToken.equals(accessToken.getAccessToken())) {
                    synchronizationPreferences.edit().putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken()).commit();
                    currentAccessToken = accessToken.getAccessToken();
                }

                synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime()).commit();


                response = GetMaxUUIDfromUserDevicesService.callWebErvice(currentAccessToken);
                Log.d(TAG, "Response For uuid: " + response);

                // Kept before the expire call, so a failure while expiring still leaves the uuid
                // for onPostExecute. The raw text must parse as a long there; non-numeric text is
                // only logged.
                uuidReceivedFromServer = response;
                ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));

            } catch (Exception e) {
                log.error("Error while getting maxuuid for scale user", e);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // With no uuid the dialog simply closes, with no message to the user.
            if (!uuidReceivedFromServer.equals("")) {
                try {
                    long uuid = Long.parseLong(uuidReceivedFromServer);
                    createUser(uuid);
                } catch (Exception e) {
                    log.error(TAG + "SBF72 Error while parsing uuid" + e);
                    Log.d(TAG, "Error while parsing uuid");
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Second step of creation: it writes the profile with an empty initial and the seek bar's
     * current level, and the scale answers with WriteUserDataSuccess.
     */
    @Subscribe
    public void onCreateNewUserResponse(CreateNewUserResponse createNewUserResponse) {
        log.debug(TAG + "SBF72 onCreateNewUserResponse user created successfully");
        mBleApi.writeUserData("", Constants.HeightCM, Constants.Gender, sbActivityLevel.getProgress() + 1, Constants.DOB, "SBF72", 1);
    }

    @Subscribe
    public void onWriteUserDataSuccess(WriteUserDataSuccess writeUserDataSuccess) {
        log.debug(TAG + "SBF72 onWriteUserDataSuccess user data write successfully after create user");
        // The EXISTING back-press write also ends here, but only the creation flow moves on.
        if (mode != EXISTING) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromActivityLevel", true);

            // The dialog is dismissed and navigation runs on the UI thread after the scale has
            // confirmed the write.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    log.debug(TAG + "SBF72 onWriteUserDataSuccess move to allocation screen");
                    moveToAllocationScreen();
                }
            });
        }
    }

    // Snaps the seek bar to the activity level label nearest to the touch position
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {


            // Anchor positions for the five labels, with scaled offsets added to labels 2 to 5. A
            // touch between two neighbouring anchors snaps to the nearer one by their midpoint:
            // with l2 = 100, l3 = 200 and touchX = 140, 40 is less than 50, so the position
            // becomes 1, which is level 2.
            float l1 = indicatorText1.getX();
            float l2 = (float) (indicatorText2.getX() + 4.0 * Constants.multiplicationFactor);
            float l3 = (float) (indicatorText3.getX() + 14.0 * Constants.multiplicationFactor);
            float l4 = (float) (indicatorText4.getX() + 22.0 * Constants.multiplicationFactor);
            float l5 = (float) (indicatorText5.getX() + 33.0 * Constants.multiplicationFactor);
            float touchX = event.getX();

            // A touch at or before l1, or exactly on an anchor, matches no range and leaves the
            // position unchanged.
            if (touchX > l1 && touchX < l2) {
                if ((touchX - l1) < (l2 - l1) / 2) {
                    sbActivityLevel.setProgress(0);
                } else {
                    sbActivityLevel.setProgress(1);
                }
            } else if (touchX > l2 && touchX < l3) {
                if ((touchX - l2) < (l3 - l2) / 2) {
                    sbActivityLevel.setProgress(1);
                } else {
                    sbActivityLevel.setProgress(2);
                }
            } else if (touchX > l3 && touchX < l4) {
                if ((touchX - l3) < (l4 - l3) / 2) {
                    sbActivityLevel.setProgress(2);
                } else {
                    sbActivityLevel.setProgress(3);
                }
            } else if (touchX > l4) {
                if ((touchX - l4) < (l5 - l4) / 2) {
                    sbActivityLevel.setProgress(3);
                } else {
                    sbActivityLevel.setProgress(4);
                }
            }
        }
        // Returning true consumes the event, so the seek bar's own drag handling does not run and
        // only the snapped positions apply.
        return true;
    }
}
