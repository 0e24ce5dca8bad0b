/*
 * Shows the users stored on a BLE scale and lets the person either pick one to assign to this app
 * or start creating a new one. onCreate builds the list and adapter, gets the BleApi and shows a
 * waiting dialog with a 20-second timeout. onResume registers for bus events and checks the
 * connection. It then either asks the scale for its user list or shows the cached list in the
 * shared Constants.SBF73DeviceConfiguration. Otto @Subscribe handlers turn the scale's raw user
 * records into DeviceClientDetails, store them in that shared configuration and refresh the
 * adapter, and a disconnect event closes the screen. Picking a row goes through a confirmation
 * dialog to the PIN screen, while the create row leads to SBF73UserSettings.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.DeviceBondedSuccessfully;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that also handles taps on the create-user row itself; row taps are routed through the
 * nested adapter's ViewHolder.
 */
public class SBF73CreateNewUserScreen extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SBF73CreateNewUserScreen.class.getSimpleName();
    Handler userListHandler;
    private Logger log = null;
    private RecyclerView rvUserList;
    private LinearLayout ll_CreateNewUser;
    private BleApi mBleApi = null;
    TextView tvSave;
    /**
     * Used as the list mode and also sent as the "mode" extra to the PIN screen.
     */
    private static final int NONE = 0;
    private DeviceDataHelper deviceDataHelper = null;
    private UserListAdapter userListAdapter;
    /**
     * Working list that updateUsersList rebuilds; onGetUserList replaces it with a new instance,
     * so it can stop being the adapter's list.
     */
    ArrayList<UserListItem> usersList;
    private RelativeLayout layoutFooter = null;
    private ProgressDialog progressDialog = null;
    /**
     * Created with no explicit Looper while the activity is being built, so the timeout runnable
     * runs on the thread that constructs the activity.
     */
    private Handler mHandler = new Handler();
    /**
     * Launch-origin value from the "From" extra, 0 when absent; only forwarded to the next
     * screens.
     */
    private int from = 0;
    private int currentListMode = NONE;
    private ArrayList<DeviceClientDetails> usersToAssign;
    private TimerTask timerTask = null;
    private Timer timer = null;
    private boolean allInfoReceived = false;
    private boolean userExists = false;
    private SharedPreferences scaleBatteriesSharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_exiting_user_screen);
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);
        deviceDataHelper = new DeviceDataHelper(this);
        layoutFooter = (RelativeLayout)findViewById(R.id.layoutFooter);
        log = LoggerFactory.getLogger(SBF73CreateNewUserScreen.class);
        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // getInt returns 0 when the bundle has no "From" key, keeping the default.
            from = bundle.getInt("From");
        }

        ll_CreateNewUser = findViewById(R.id.ll_CreateNewUser);
        ll_CreateNewUser.setOnClickListener(this);

        // Must run before setAdapter below, because the adapter is created here and would
        // otherwise be null.
        prepareListItems();

        //recycler view
        rvUserList = findViewById(R.id.rvUserList);
        rvUserList.setLayoutManager(new LinearLayoutManager(this));
        rvUserList.setAdapter(userListAdapter);

        // If Bluetooth is off or unsupported, the exception is only logged: mBleApi stays null, no
        // waiting dialog is shown, and onResume then treats the null as a disconnect.
        try {
            mBleApi = BleApi.getInstance(this);
            mBleApi.setScaleDataTransferMode(1);
            // The dialog stays up until a user list or bonding event arrives, the device
            // disconnects, the 20 s timeout fires or the activity pauses.
            showSearchingProgressDialog();
        } catch (BleNotEnableException e) {
            log.error("Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error("Ble feature is not supported.", e);
            e.printStackTrace();
        }
        displayToolbar();
        // Hands this instance to ApplicationMgmt after the screen is fully set up.
        ApplicationMgmt.setSbf73CreateNewUserScreen(this);
    }

    /**
     * Creates the non-cancelable dialog once and reuses it on later calls. Each call posts another
     * timeout, so repeated calls leave several pending; removeCallbacks in the handlers clears all
     * of them at once because they share one runnable.
     */
    private void showSearchingProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SBF73CreateNewUserScreen.this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
        }
        progressDialog.show();
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 20000L);
    }

    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        tvSave = (TextView)toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Starts a fresh empty list and creates the adapter on it only once, so the first adapter and
     * usersList share one list instance.
     */
    private void prepareListItems() {
        usersList = new ArrayList<>();
        if (userListAdapter == null)
            userListAdapter = new UserListAdapter(this, usersList);
    }

    /**
     * Rebuilds usersList from the shared scale configuration, using each user's initial as the
     * item name. It needs SBF73DeviceConfiguration and its user list to be non-null, which both
     * callers make sure of. An entry that throws is printed and skipped, so the rest still load.
     */
    private void updateUsersList(){
        if(usersList == null) usersList = new ArrayList<>();
        usersList.clear();
        for (DeviceClientDetails deviceClientDetails:
                Constants.SBF73DeviceConfiguration.getUsersOnDevices()) {
            try{
                UserListItem item = new UserListItem();
                item.deviceClientDetails = deviceClientDetails;
                item.name = deviceClientDetails.getInitial();
                usersList.add(item);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the create-user row is handled; any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_CreateNewUser:
                startUserCreationProcess();
                break;
        }
    }

    /**
     * Decides whether a tapped scale user can be assigned. A UUID above 1000000 adds nothing to
     * usersToAssign and leads to an OK-only alert. A smaller UUID is queued and a Yes/No dialog
     * asks for confirmation, and Yes goes on to assignExistingUser.
     */
    private void assignUser(DeviceClientDetails deviceClientDetails) {
        String message = "";
        // Replaced on each tap, so assignExistingUser only ever sees the user from the latest
        // confirmation.
        usersToAssign = new ArrayList<>();
        if(deviceClientDetails.getUuid()>1000000)
            message = getResources().getString(R.string.BF800_Assignuser_Message_UUIDOfCloudUser);
        else{
            message = getResources().getString(R.string.BF800_Assignuser_Message_AssignConfirmation);
            // In guest mode the chosen user is flagged offline before being handed on.
            if(Constants.IS_GUEST)
                deviceClientDetails.setOfflineUser(true);
            usersToAssign.add(deviceClientDetails);
        }

        // The list is non-empty only in the UUID-at-most-1000000 branch, so the size test picks
        // between the confirmation and the alert.
        if(usersToAssign.size() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(SBF73CreateNewUserScreen.this);
            builder.setPositiveButton(getString(R.string.BF800_Deleteuser_btn_YES), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            assignExistingUser();
                        }
                    });
            builder.setNegativeButton(getString(R.string.BF800_Deleteuser_btn_NO), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setTitle(getString(R.string.ScaleUserManagement_UserMapping));
            builder.setMessage(message);

            builder.create().show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.Btn_Ok), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setTitle(getString(R.string.Alert_Header));
            builder.setMessage(message);
            builder.create().show();
        }
    }

    /***
     * Moves to the PIN entry page for the selected existing user.
     */
    private void assignExistingUser() {
        // Setting the current Scale user
        Constants.currentSBF73User = usersToAssign.get(0);

        // Passes the chosen user's stored profile values as extras so the PIN screen can show
        // them.
        Intent i = new Intent(SBF73CreateNewUserScreen.this, SBF73DeviceEnterPINExistingUserActivity.class);
        // mode is NONE, i.e. 0.
        i.putExtra("mode", NONE);
        i.putExtra("From", from);
        Bundle bundle = new Bundle();
        bundle.putInt("UserIndex", Constants.currentSBF73User.getUserIndex());
        // Gender is recoded for the PIN screen: a stored 1 is sent as 1, any other value as 2.
        bundle.putInt("Gender", (Constants.currentSBF73User.getGender() == 1)? 1:2);
        bundle.putInt("Height", Constants.currentSBF73User.getHeight());
        bundle.putInt("ActivityLevel", Constants.currentSBF73User.getActivityLevel());
        bundle.putString("DateOfBirth", Constants.currentSBF73User.getDob());
        bundle.putString("UserInitial", Constants.currentSBF73User.getInitial());

        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Refreshes the visible rows from the shared configuration. If onGetUserList has replaced
     * usersList, the adapter still holds the old instance, so its contents are copied across. When
     * both are the same list, clearing first would wipe the data, so the identity check skips the
     * copy.
     */
    private void updateDatalist(){
        updateUsersList();
        if (userListAdapter.userListItems != null && userListAdapter.userListItems != usersList) {
            userListAdapter.userListItems.clear();
            userListAdapter.userListItems.addAll(usersList);
        }
        userListAdapter.notifyDataSetChanged();
    }

    /**
     * Refuses to open the settings screen when the scale already lists 8 users and shows the
     * no-slots alert. Otherwise it opens SBF73UserSettings in APP_USER mode with the same "From"
     * value.
     */
    private void startUserCreationProcess() {
        int existingNumber = Constants.SBF73DeviceConfiguration.getUsersOnDevices().size();
        // Constants.currentSBF73User must be non-null here, since its UUID is read just for this
        // log line.
        log.debug(TAG, "User on device:"+existingNumber+", Uuid:"+ Constants.currentSBF73User.getUuid()+", isExists:"+userExists);
        // Only a count of exactly 8 blocks creation; the count comes from the shared device
        // configuration.
        if (existingNumber == 8) {
            showAlertDialog(getApplicationContext().getResources().getString(R.string.Validations_NoMoreSlotsOnDevice));
        } else {
            Intent i = new Intent(this, SBF73UserSettings.class);
            i.putExtra("mode", SBF73UserSettings.APP_USER);
            i.putExtra("From", from);
            startActivity(i);
        }
    }

    /**
     * Bus handler, also called directly from onResume when no connection is found. It runs on the
     * UI thread, cancels the pending timeout, closes the dialog and ends the screen.
     */
    @Subscribe
    public void onDeviceDisconnected(final SBF73DeviceDisconnected event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) { }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Goes through the overridden finish, which also resets the shared flags.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Bus registration has to come first so the user-list reply can be received. The one-shot
     * isFromUserAllocation flag is cleared as soon as it is read, so only the first resume after
     * an allocation asks the scale again. Otherwise the cached list is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BleApi.registerForNotifications(this);
        // A null result is treated as a lost connection and the screen closes through the
        // disconnect handler.
        mBleApi = checkConnectionStatus(this, "SBF73", mBleApi);
        if(mBleApi == null){
            // finish is posted through runOnUiThread, so the code below still runs in this pass.
            onDeviceDisconnected(new SBF73DeviceDisconnected());
        }
        if (Constants.isFromUserAllocation) {
            Constants.isFromUserAllocation = false;
            if (mBleApi != null) {
                mBleApi.readUserList("SBF73");
            }
        } else if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.getUsersOnDevices() != null) {
            // Sorts the shared list in place, which needs DeviceClientDetails to be Comparable, so
            // the rows appear in that order.
            Collections.sort(Constants.SBF73DeviceConfiguration.getUsersOnDevices());
            updateDatalist();
        }
    }

    /**
     * Stops the BLE timer and cancels any pending list request and timeout before unregistering,
     * so no callback touches the dialog after the screen is hidden. Errors during this cleanup are
     * swallowed so that unregistering always runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mBleApi != null) {
                mBleApi.stopTimer();
            }
            if (userListHandler != null) {
                userListHandler.removeCallbacks(runnable);
            }
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) { }
        BleApi.unRegisterForNotifications(this);
    }

    /**
     * Leaving by Back clears the all-info flag and drops the scale connection.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BleConstants.mIsAllInfoReceived = false;
        if (mBleApi != null) {
            mBleApi.disconnectDevice();
        }
    }


    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.Btn_Ok), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setTitle(getString(R.string.Alert_Header));
        builder.setMessage(message);
        builder.create().show();
    }

    /**
     * Asks the scale again for its user list. Pending posts of it on userListHandler are cancelled
     * in onPause.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBleApi != null) {
                mBleApi.readUserList("SBF73");
            }
        }
    };

    /**
     * Every path that closes this screen sets IS_NEW_TASK and clears the all-info flag in the
     * shared constants.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
        BleConstants.mIsAllInfoReceived = false;
    }

    /***
     * Runnable to hide progress after the request time-out when device is not responding.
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
     * Binds each scale user to a row showing a gender icon, "User - <index>" and the birth date in
     * brackets.
     */
    public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
        public ArrayList<UserListItem> userListItems;
        private Context context;
        SimpleDateFormat dateFormat;
        public UserListAdapter(Context context, ArrayList<UserListItem> userListItems) {
            this.context = context;
            this.userListItems = userListItems;
            // Replaced for every bound row, so this first pattern is only an initial value.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int j) {
            View itemView = LayoutInflater.from(SBF73CreateNewUserScreen.this).inflate(R.layout.sbf72_user_item, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                DeviceClientDetails deviceClientDetails = userListItems.get(position).deviceClientDetails;
                // A stored gender of 1 shows the male icon; every other value shows the female
                // one.
                holder.imgGender.setImageResource((deviceClientDetails.getGender() == 1) ? R.drawable.male_selected : R.drawable.female_selected);
                holder.txtUserName.setText(getResources().getString(R.string.ExistUserDataList_lbl_user).concat(" - ").concat(String.valueOf(deviceClientDetails.getUserIndex())));
                if (deviceClientDetails.getDob() != null && deviceClientDetails.getDob().length() > 0) {
                    try {
                        Date date;
                        // Dates containing 'T' are parsed with the ISO-like pattern that
                        // onGetUserList writes, and others with Constants.DATE_FORMAT. Both are
                        // then shown in DATE_FORMAT, so "1990-05-12T08:30:00.000" is shown as 12
                        // May 1990 in that format. If parsing fails, the raw string is shown in
                        // brackets.
                        if (deviceClientDetails.getDob().contains("T")) {
                            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                        } else {
                            dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                        }
                        date = dateFormat.parse(deviceClientDetails.getDob().trim());
                        dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                        holder.txtUserDob.setText("(" + dateFormat.format(date) + ")");
                    } catch (Exception e) {
                        holder.txtUserDob.setText("(" + deviceClientDetails.getDob() + ")");
                        log.error(TAG + "_onBindViewHolder userDob error :" + e);
                    }
                }else{
                    holder.txtUserDob.setText("");
                }
            } catch (Exception e) {
                log.error(TAG + "_onBindViewHolder error:" + e);
            }
        }

        @Override
        public int getItemCount() {
            return userListItems.size();
        }

        /**
         * Holds the row views, and a tap on a row goes to assignUser for that row's user.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout listItemContainer = null;
            public TextView txtUserName = null;
            public TextView txtUserDob = null;
            public ImageView imgGender = null;

            public ViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);

                listItemContainer = view.findViewById(R.id.listItemContainer);
                txtUserDob = view.findViewById(R.id.userDob);
                txtUserName = view.findViewById(R.id.userName);
                imgGender = view.findViewById(R.id.imgGender);
            }

            @Override
            public void onClick(View view) {
                DeviceClientDetails deviceClientDetails = null;
                // getAdapterPosition returns -1 while the adapter is being updated, and the list
                // can shrink between bind and tap, so both bounds are checked before indexing.
                if (userListItems != null && getAdapterPosition() >= 0 && getAdapterPosition() < userListItems.size()) {
                    deviceClientDetails = userListItems.get(getAdapterPosition()).deviceClientDetails;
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
     * Bus handler for the scale's reply to readUserList. The work is posted to the UI thread
     * because it changes the shared configuration, the dialog and the adapter. Nothing in the
     * configuration changes unless the event reports users on the scale.
     */
    @Subscribe
    public void onGetUserList(final GetUserList event) {
        log.debug("onGetUserList response User on scale : " + event.getUserArrayList().size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) { }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (event.isUserExitOnScale()) {
                        log.debug("onGetUserList readUserList response User on scale : "+event.getUserArrayList().size()+(Constants.SBF73DeviceConfiguration != null ? "" : ", Constants.SBF73DeviceConfiguration is null"));
                        // The shared configuration is created if missing and given the raw record
                        // count. It is first given an empty list, so it is valid even when there
                        // are no records.
                        usersList = new ArrayList<>();
                        if(Constants.SBF73DeviceConfiguration == null) { Constants.SBF73DeviceConfiguration = new DeviceClientRelationship(); }
                        Constants.SBF73DeviceConfiguration.setUserOnDevice(event.getUserArrayList().size());
                        List<com.obbetia.connect.healthmanager.core.json.DeviceClientDetails> tempDeviceClientDetails = new ArrayList<>();
                        Constants.SBF73DeviceConfiguration.setUsersOnDevices(tempDeviceClientDetails);
                        if (event.getUserArrayList().size() > 0) {
                            ArrayList<byte[]> userList = new ArrayList<>();
                            userList.addAll(event.getUserArrayList());
                            Iterator<byte[]> iterator = userList.iterator();
                            boolean entryFound = false;
                            while (iterator.hasNext()) {
                                byte[] userInfo = iterator.next();
                                Calendar cal = Calendar.getInstance();
                                int u;
                                // Byte 1 of a record is read unsigned as the user index, so a
                                // stored -3 becomes 253.
                                int user = userInfo[1];
                                u = (user & 0xff);
                                entryFound = false;
                                // A record whose index is already in usersList is skipped.
                                for(int i=0; i<usersList.size(); i++) {
                                    if(usersList.get(i).deviceClientDetails.getUserIndex() == u) {
                                        entryFound = true;
                                        break;
                                    }
                                }
                                if(!entryFound) {
                                    int y;
                                    byte byte5 = userInfo[5];
                                    byte byte6 = userInfo[6];
                                    // Bytes 5 and 6 form the year, low byte first: 198 and 7 give
                                    // 198 + 1792 = 1990.
                                    y = (byte5 & 0xff) + ((byte6 << 8) & 0xff00);
                                    cal.set(Calendar.YEAR, y);
                                    int m;
                                    // Calendar months start at 0, so a stored 5 becomes 4, which
                                    // is May.
                                    m = (userInfo[7] & 0xff) - 1;
                                    cal.set(Calendar.MONTH, m);
                                    int d;
                                    d = (userInfo[8] & 0xff);
                                    cal.set(Calendar.DATE, d);

                                    // Only year, month and day are set, so the time of day comes
                                    // from the current clock when the Calendar was created.
                                    Date dateOfBirth = cal.getTime();

                                    int gender;
                                    int gen;
                                    gen = (userInfo[10] & 0xff);
                                    // 1 for Male and 2 for Female
                                    gender = (gen == 1) ? 2 : 1;

                                    int activityLevel = (userInfo[11] & 0xff);

                                    int height = (userInfo[9] & 0xff);

                                    String userInitials = "";
                                    // Three 0xFF bytes mean the record has no initials and the
                                    // initial stays empty. Otherwise the three bytes are decoded
                                    // with the platform default charset.
                                    if (!(userInfo[2] == (byte) 255 && userInfo[3] == (byte) 255 && userInfo[4] == (byte) 255)) {
                                        userInitials = new String(new byte[]{userInfo[2], userInfo[3], userInfo[4]});
                                    }
                                    UserListItem item = new UserListItem();
                                    item.deviceClientDetails = new com.obbetia.connect.healthmanager.core.json.DeviceClientDetails();
                                    item.deviceClientDetails.setUserId(u);
                                    item.deviceClientDetails.setUserIndex(u);
                                    // Written in the 'T' pattern so that onBindViewHolder parses
                                    // it with the matching format.
                                    item.deviceClientDetails.setDob(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).format(dateOfBirth));
                                    item.deviceClientDetails.setGender(gender);
                                    item.deviceClientDetails.setActivityLevel(activityLevel);
                                    item.deviceClientDetails.setHeight(height);
                                    item.deviceClientDetails.setInitial(userInitials);
                                    tempDeviceClientDetails.add(item.deviceClientDetails);
                                }
                            }

                            // add the new user list
                            Constants.SBF73DeviceConfiguration.setUsersOnDevices(tempDeviceClientDetails);
                            updateDatalist();
                            if (Constants.SBF73DeviceConfiguration.getUserOnDevice() <= 0) {
                                startUserCreationProcess();
                            }
                        }
                    }
                } catch (Exception e) {
                    log.debug("onGetUserList error:"+ Log.getStackTraceString(e));
                }
            }
        });
    }
    /**
     * After bonding, any earlier dialog and timeout are dropped and the wait restarts with a fresh
     * 20 s timeout until the user list arrives.
     */
    @Subscribe
    public void onDeviceBondedSuccessfully(DeviceBondedSuccessfully event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) { }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showSearchingProgressDialog();
            }
        });
    }
    /**
     * One row of the list, wrapping a scale user and its initial as the name.
     */
    private class UserListItem{
        public com.obbetia.connect.healthmanager.core.json.DeviceClientDetails deviceClientDetails = null;
        public String name;
    }
}
