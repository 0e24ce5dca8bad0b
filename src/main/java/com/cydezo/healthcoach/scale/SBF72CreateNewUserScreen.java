/*
 * Shows the users stored on an SBF72 scale and lets the person either take over one of them or
 * start creating a new one. onGetUserList receives raw user records from the event bus and decodes
 * them into DeviceClientDetails in the shared Constants.SBF72DeviceConfiguration. updateDatalist
 * then copies that configuration into the list the RecyclerView adapter shows. Tapping a row goes
 * through assignUser to a confirmation and then to assignExistingUser, which stores the choice in
 * Constants.currentSBF72User and opens the PIN screen; the create row opens SBF72UserSettings
 * unless the scale is full. A non-cancelable progress dialog covers the wait for a user list and
 * is closed by the response, a 20 second timeout, a disconnect or onPause.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity listing the scale's users; it implements OnClickListener only for the create-new-user
 * row, while row taps are handled by the adapter's ViewHolder.
 */
public class SBF72CreateNewUserScreen extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SBF72CreateNewUserScreen.class.getSimpleName();
    /**
     * Rows built from the scale configuration. At first this is the same list object the adapter
     * holds, but onGetUserList replaces it with a fresh list, which is why updateDatalist copies
     * rows into the adapter's own list instead of relying on sharing.
     */
    ArrayList<UserListItem> usersList;
    private Logger log = null;
    private RecyclerView rvUserList;
    private BleApi mBleApi = null;
    private DeviceDataHelper deviceDataHelper = null;
    private RelativeLayout layoutFooter = null;
    private UserListAdapter userListAdapter;
    private ProgressDialog progressDialog = null;
    /**
     * Created while the activity is constructed, so it posts to the main looper; it carries the 20
     * second progress timeout.
     */
    private Handler mHandler = new Handler();
    /**
     * Value of the "From" extra, 0 when absent; it is only forwarded to the next screen as that
     * screen's "From" extra.
     */
    private int from = 0;
    private int currentListMode = 0;
    /**
     * Sent as the "mode" extra when the PIN screen is opened for an existing user.
     */
    private static final int NONE = 0;
    private TimerTask timerTask = null;
    private Timer timer = null;
    private boolean allInfoReceived = false;
    private LinearLayout ll_CreateNewUser;
    private boolean userExists = false;
    private ArrayList<DeviceClientDetails> usersToAssign;
    private SharedPreferences scaleBatteriesSharedPreferences = null;
    /**
     * Closes the wait dialog when no user list arrived within the delay posted by
     * showSearchingProgressDialog; onGetUserList, onDeviceDisconnected and onPause remove it once
     * it is no longer needed.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Asks the scale for its user list under the "SBF72" key; onPause removes it from
     * userListHandler when that handler is set.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBleApi != null) {
                mBleApi.readUserList("SBF72");
            }
        }
    };
    TextView tvSave;
    Handler userListHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_exiting_user_screen);
        // Mode 0 is Context.MODE_PRIVATE.
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", 0);
        log = LoggerFactory.getLogger(SBF72CreateNewUserScreen.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getInt("From");
        }
        deviceDataHelper = new DeviceDataHelper(this);
        layoutFooter = (RelativeLayout) findViewById(R.id.layoutFooter);
        ll_CreateNewUser = (LinearLayout) findViewById(R.id.ll_CreateNewUser);
        ll_CreateNewUser.setOnClickListener(this);
        // Must run before setAdapter below, because this call is what creates userListAdapter;
        // otherwise the RecyclerView would get a null adapter.
        prepareListItems();
        rvUserList = (RecyclerView) findViewById(R.id.rvUserList);
        rvUserList.setLayoutManager(new LinearLayoutManager(this));
        rvUserList.setAdapter(userListAdapter);

        try {
            // If getInstance throws, mBleApi stays null and no progress dialog is shown; the error
            // is only logged, and onResume then handles the missing connection.
            mBleApi = BleApi.getInstance(this);
            mBleApi.setScaleDataTransferMode(1);
            showSearchingProgressDialog();
        } catch (BleNotEnableException ex) {
            log.error("Ble feature is not enabled.", ex);
            ex.printStackTrace();

        } catch (BleNotSupportedException e) {
            log.error("Ble feature is not supported.", e);
            e.printStackTrace();

        }
        displayToolbar();
        ApplicationMgmt.setSbf72CreateNewUserScreen(this);
    }

    /**
     * Reuses one dialog for the life of the activity. Because it is not cancelable, only the
     * timeout, a user list response, a disconnect or onPause can close it.
     */
    private void showSearchingProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SBF72CreateNewUserScreen.this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            String message = getString(R.string.login_dialog_desc);
            progressDialog.setMessage(message);
        }
        progressDialog.show();
        // Each call posts another timeout; the removeCallbacks calls elsewhere clear every pending
        // copy of this runnable at once.
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 20000);
    }

    /**
     * Shows the toolbar with an empty title and hides its info icon and save button, which this
     * screen does not use.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Prepare user list to display on UI
     */
    private void prepareListItems() {
        // The adapter receives this same list object, so until usersList is reassigned, changes to
        // one show in the other.
        usersList = new ArrayList<>();
        if (userListAdapter == null) {
            userListAdapter = new UserListAdapter(this, usersList);
        }

    }

    /**
     * Rebuilds usersList from Constants.SBF72DeviceConfiguration, so callers must make sure the
     * configuration and its user list are non-null. An entry that throws is logged and left out,
     * which can make the list shorter than the configuration.
     */
    private void updateUsersList() {

        if (usersList == null) {
            usersList = new ArrayList<>();
        }
        usersList.clear();
        for (DeviceClientDetails deviceClientDetails : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
            try {
                UserListItem item = new UserListItem();
                item.deviceClientDetails = deviceClientDetails;
                item.name = deviceClientDetails.getInitial();
                usersList.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Only the create-new-user row is routed here; row taps go through ViewHolder.onClick.
        switch (v.getId()) {
            case R.id.ll_CreateNewUser:
                startUserCreationProcess();
                break;

        }
    }

    /**
     * Chooses between a Yes/No confirmation and an OK-only notice, depending on whether the user
     * was accepted into usersToAssign.
     */
    private void assignUser(DeviceClientDetails deviceClientDetails) {
        String message;
        usersToAssign = new ArrayList<>();
        // A UUID above 1000000 leaves usersToAssign empty, which selects the OK-only dialog below;
        // e.g. uuid 1000001 gets the notice, while uuid 42 is added and gets the confirmation.
        if (deviceClientDetails.getUuid() > 1000000)
            message = getResources().getString(R.string.BF800_Assignuser_Message_UUIDOfCloudUser);
        else {
            message = getResources().getString(R.string.BF800_Assignuser_Message_AssignConfirmation);
            // In guest mode the chosen user is marked offline before it is passed on.
            if (Constants.IS_GUEST) {
                deviceClientDetails.setOfflineUser(true);
            }
            usersToAssign.add(deviceClientDetails);
        }

        if (usersToAssign.size() > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setPositiveButton(getString(R.string.BF800_Deleteuser_btn_YES),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Proceeds only on Yes; No just closes the dialog and stores nothing.
                            assignExistingUser();
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.BF800_Deleteuser_btn_NO),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.setTitle(getString(R.string.ScaleUserManagement_UserMapping));
            alertDialogBuilder.setMessage(message);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setPositiveButton(getString(R.string.Btn_Ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            alertDialogBuilder.setTitle(getString(R.string.Alert_Header));
            alertDialogBuilder.setMessage(message);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Reads usersToAssign[0], so it is reached only from the Yes button after assignUser filled
     * the list. It publishes the choice in Constants.currentSBF72User and also copies the profile
     * fields into extras for SBF72DeviceEnterPINExistingUserActivity.
     */
    private void assignExistingUser() {
        // Existing user assign
        Constants.currentSBF72User = usersToAssign.get(0);
        Intent intent = new Intent(SBF72CreateNewUserScreen.this, SBF72DeviceEnterPINExistingUserActivity.class);
        intent.putExtra("mode", NONE);
        intent.putExtra("From", from);
        Bundle bundle = new Bundle();
        bundle.putInt("UserIndex", Constants.currentSBF72User.getUserIndex());
        bundle.putInt("Gender", Constants.currentSBF72User.getGender());
        bundle.putInt("Height", Constants.currentSBF72User.getHeight());
        bundle.putInt("ActivityLevel", Constants.currentSBF72User.getActivityLevel());
        bundle.putString("DateOfBirth", Constants.currentSBF72User.getDob());
        bundle.putString("UserInitial", Constants.currentSBF72User.getInitial());
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Renders one row per UserListItem in userListItems: a gender icon, a "label - index" name and
     * the birth date in brackets.
     */
    public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {

        public ArrayList<UserListItem> userListItems;
        SimpleDateFormat dateFormat;
        private Context context;

        public UserListAdapter(Context context, ArrayList<UserListItem> userListItems) {
            this.context = context;
            this.userListItems = userListItems;
            // onBindViewHolder replaces this format for every row, so the pattern set here is only
            // a default.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

        }

        @Override
        public UserListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View itemLayoutView = LayoutInflater.from(SBF72CreateNewUserScreen.this)
                    .inflate(R.layout.sbf72_user_item, viewGroup, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(final UserListAdapter.ViewHolder viewHolder, final int i) {
            try {
                DeviceClientDetails deviceClientDetails = userListItems.get(i).deviceClientDetails;
                // Gender 1 shows the male icon and any other value shows the female one.
                viewHolder.imgGender.setImageResource(
                        deviceClientDetails.getGender() == 1 ? R.drawable.male_selected : R.drawable.female_selected);
                // The name column shows the slot index, not the initials; e.g. index 3 gives
                // "<label> - 3".
                viewHolder.txtUserName.setText(getResources().getString(R.string.ExistUserDataList_lbl_user)
                        .concat(" - ").concat(String.valueOf(deviceClientDetails.getUserIndex())));

                if (deviceClientDetails.getDob() != null && deviceClientDetails.getDob().length() > 0) {
                    try {
                        String sourceFormat = Constants.DATE_FORMAT;
                        // Dates decoded from the scale carry a "T" time part; any other date is
                        // assumed to be in Constants.DATE_FORMAT. E.g. "1990-03-15T08:30:00.000"
                        // is parsed with the long pattern and reformatted to the short one.
                        if (deviceClientDetails.getDob().contains("T")) {
                            sourceFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
                        }
                        dateFormat = new SimpleDateFormat(sourceFormat, Locale.getDefault());
                        Date date = dateFormat.parse(deviceClientDetails.getDob().trim());
                        dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                        viewHolder.txtUserDob.setText("(" + dateFormat.format(date) + ")");
                    } catch (Exception e) {
                        viewHolder.txtUserDob.setText("(" + deviceClientDetails.getDob() + ")");
                        log.error(TAG + "_onBindViewHolder userDob error :" + e);
                    }

                } else
                    viewHolder.txtUserDob.setText("");
            } catch (Exception e) {
                // Any other failure leaves the row partly bound but keeps one bad entry from
                // stopping the list.
                log.error(TAG + "_onBindViewHolder error:" + e);
            }
        }

        @Override
        public int getItemCount() {
            return userListItems.size();
        }

        /**
         * Binds the row views once per holder and turns a tap into a call to assignUser for the
         * user at the row's current position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout listItemContainer = null;
            public TextView txtUserName = null;
            public TextView txtUserDob = null;
            public ImageView imgGender = null;

            public ViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                itemLayoutView.setOnClickListener(this);
                listItemContainer = (LinearLayout) itemLayoutView.findViewById(R.id.listItemContainer);
                txtUserDob = (TextView) itemLayoutView.findViewById(R.id.userDob);
                txtUserName = (TextView) itemLayoutView.findViewById(R.id.userName);
                imgGender = (ImageView) itemLayoutView.findViewById(R.id.imgGender);
            }

            @Override
            public void onClick(View v) {
                DeviceClientDetails deviceClientDetails = null;
                // getAdapterPosition returns -1 (NO_POSITION) while a row is being laid out or
                // removed, so the range check drops such taps instead of indexing out of bounds.
                if (userListItems != null && getAdapterPosition() >= 0
                        && getAdapterPosition() < userListItems.size()) {
                    UserListItem userListItem = userListItems.get(getAdapterPosition());

                    deviceClientDetails = userListItem.deviceClientDetails;
                }
                if (deviceClientDetails != null) {
                    assignUser(deviceClientDetails);
                } else {
                    log.error(TAG + "onClick deviceClientDetails = null");
                }

            }
        }

    }

    /**
     * usersList and the adapter's list start as the same object from prepareListItems.
     * updateUsersList rebuilds usersList, so clearing the adapter's list before addAll could empty
     * both. A copy of usersList is taken before the clear, so the items survive either way.
     */
    private void updateDatalist() {
        updateUsersList();
        if (userListAdapter.userListItems != null) {
            ArrayList<UserListItem> items = new ArrayList<>(usersList);
            userListAdapter.userListItems.clear();
            userListAdapter.userListItems.addAll(items);
        }
        // Full refresh of all rows; no per-item change notifications are used.
        userListAdapter.notifyDataSetChanged();
    }

    /**
     * Logs the slot count, then opens SBF72UserSettings in APP_USER mode, forwarding "From".
     */
    private void startUserCreationProcess() {
        log.debug(TAG, "User on device:" + Constants.SBF72DeviceConfiguration.getUsersOnDevices().size() +
                ", Uuid:" + Constants.currentSBF72User.getUuid() + ", isExists:" + userExists);
        // Eight users fill the scale; at exactly that count an alert is shown and the settings
        // screen is not opened.
        if (Constants.SBF72DeviceConfiguration.getUsersOnDevices().size() == 8) {
            showAlertDialog(getApplicationContext().getResources().getString(R.string.Validations_NoMoreSlotsOnDevice));
        } else {
            Intent intent = new Intent(SBF72CreateNewUserScreen.this, SBF72UserSettings.class);
            intent.putExtra("mode", SBF72UserSettings.APP_USER);
            intent.putExtra("From", from);
            startActivity(intent);
        }
    }

    @Subscribe
    public void onDeviceDisconnected(SBF72DeviceDisconnected deviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) {

                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // finish is overridden below, so this also resets the shared flags.
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The returned instance replaces mBleApi; null means no usable connection, which is
        // handled as a disconnect.
        mBleApi = checkConnectionStatus(this, "SBF72", mBleApi);
        if (mBleApi == null) {
            onDeviceDisconnected(new SBF72DeviceDisconnected());
        }
        // isFromUserAllocation is a one-shot flag: it is cleared here, and when it was set the
        // list is read fresh from the scale. Otherwise the cached configuration is sorted by the
        // natural ordering of DeviceClientDetails and shown.
        if (Constants.isFromUserAllocation) {
            Constants.isFromUserAllocation = false;
            if (mBleApi != null) {
                mBleApi.readUserList("SBF72");
            }
        } else if (Constants.SBF72DeviceConfiguration != null &&
                Constants.SBF72DeviceConfiguration.getUsersOnDevices() != null) {
            Collections.sort(Constants.SBF72DeviceConfiguration.getUsersOnDevices());
            updateDatalist();
        }
    }

    /**
     * Stops the BLE timer, removes pending callbacks and closes the dialog. Any exception in this
     * cleanup is swallowed, so unregistering from BLE notifications at the end still runs.
     */
    protected void onPause() {
        super.onPause();
        try {
            if (mBleApi != null) {
                mBleApi.stopTimer();
            }
            if (userListHandler != null)
                userListHandler.removeCallbacks(runnable);
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
        BleApi.unRegisterForNotifications(this);

    }

    /**
     * Going back clears the all-info-received flag and drops the BLE connection when one is held.
     */
    public void onBackPressed() {
        super.onBackPressed();
        BleConstants.mIsAllInfoReceived = false;
        if (mBleApi != null) {
            mBleApi.disconnectDevice();
        }
    }

    /**
     * Plain OK-only alert with the shared header title; used for the full-scale message.
     */
    private void showAlertDialog(String errorMsg) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setPositiveButton(getString(R.string.Btn_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setTitle(getString(R.string.Alert_Header));
        alertDialogBuilder.setMessage(errorMsg);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Resets shared flags each time this screen finishes: IS_NEW_TASK is set and the
     * all-info-received flag is cleared.
     */
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
        BleConstants.mIsAllInfoReceived = false;
    }

    @Subscribe
    public void onGetUserList(final GetUserList getUserList) {
        log.debug(TAG + "SBF72 onGetUserList response User on scale : " + getUserList.getUserArrayList().size());
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) {

                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (getUserList.isUserExitOnScale()) {
                    log.debug(TAG + "SBF72 readUserList response User on scale : " + getUserList.getUserArrayList().size());
                    usersList = new ArrayList<UserListItem>();
                    Constants.SBF72DeviceConfiguration.setUserOnDevice(getUserList.getUserArrayList().size());
                    List<DeviceClientDetails> userOnDevices = new ArrayList<>();
                    Constants.SBF72DeviceConfiguration.setUsersOnDevices(userOnDevices);
                    if (getUserList.getUserArrayList().size() > 0) {
                        ArrayList<byte[]> userArrayList = new ArrayList<>();
                        userArrayList.addAll(getUserList.getUserArrayList());
                        // Each record: [1] index, [2..4] initials, [5..6] year, [7] month, [8] day,
                        // [9] height, [10] gender, [11] activity level
                        for (byte[] userInfo : userArrayList) {

                            Date userDate = null;
                            Calendar calendar = Calendar.getInstance();
                            // & 0xFF turns the signed byte into 0..255; e.g. byte 0x81 (-127)
                            // becomes index 129.
                            int userIndex = (userInfo[1] & 0xFF);
                            boolean isUserExists = false;
                            for (int i = 0; i < usersList.size(); i++) {
                                UserListItem userListItem = usersList.get(i);
                                if (userListItem.deviceClientDetails.getUserIndex() == userIndex) {
                                    isUserExists = true;
                                    break;
                                }
                            }
                            if (isUserExists)
                                continue;

                            // The year is two bytes, low byte in [5] and high byte in [6]; e.g.
                            // [5]=0xC6 and [6]=0x07 give 0x0700 + 198 = 1792 + 198 = 1990.
                            int year = (userInfo[6] << 8) & 0xFF00;
                            int yearValue2 = userInfo[5] & 0xFF;
                            year = year + yearValue2;

                            // Scale months are 1-based while Calendar months are 0-based, so byte
                            // 3 (March) becomes 2.
                            int month = (userInfo[7] & 0xFF) - 1;
                            int date = userInfo[8] & 0xFF;
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DATE, date);
                            // The calendar starts at the current time, so the date carries today's
                            // time of day; only year, month and day come from the record.
                            userDate = calendar.getTime();

                            // Device gender 1 maps to app gender 2 (female), and any other value maps
                            // to 1 (male), as the list shows; assignExistingUser passes it on as it is.
                            int gender = (userInfo[10] & 0xFF) == 1 ? 2 : 1;
                            int activityLevel = userInfo[11] & 0xFF;
                            int height = userInfo[9] & 0xFF;
                            String initial = "";
                            // 0xFF (-1) in all three initial bytes means no initials, which leaves
                            // an empty string.
                            if (!(userInfo[2] == -1 && userInfo[3] == -1 && userInfo[4] == -1)) {
                                byte[] initialBytes = new byte[3];
                                initialBytes[0] = userInfo[2];
                                initialBytes[1] = userInfo[3];
                                initialBytes[2] = userInfo[4];
                                // Decoded with the platform default charset.
                                initial = new String(initialBytes);
                            }
                            UserListItem item = new UserListItem();
                            item.deviceClientDetails = new DeviceClientDetails();
                            // User id and user index are both set from the slot index.
                            item.deviceClientDetails.setUserId(userIndex);
                            item.deviceClientDetails.setUserIndex(userIndex);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                                    Locale.getDefault());
                            // Stored with the "T" pattern, which onBindViewHolder recognises when
                            // it chooses how to parse the date.
                            item.deviceClientDetails.setDob(simpleDateFormat.format(userDate));
                            item.deviceClientDetails.setGender(gender);
                            item.deviceClientDetails.setActivityLevel(activityLevel);
                            item.deviceClientDetails.setHeight(height);
                            item.deviceClientDetails.setInitial(initial);
                            userOnDevices.add(item.deviceClientDetails);
                        }
                        // Published before updateDatalist, which reads the configuration back to
                        // build the rows.
                        Constants.SBF72DeviceConfiguration.setUsersOnDevices(userOnDevices);
                        updateDatalist();
                        if (Constants.SBF72DeviceConfiguration.getUserOnDevice() <= 0) {
                            startUserCreationProcess();
                        }
                    }
                }
            }
        });
    }

    /**
     * Row model. name holds the initials, but the adapter displays fields from deviceClientDetails
     * instead.
     */
    private class UserListItem {
        public String name;
        public DeviceClientDetails deviceClientDetails = null;
    }

}
