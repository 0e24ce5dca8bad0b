/*
 * Settings screen for an SBM67, SBC53 or SBM37 blood-pressure device. The user picks which of the
 * device's user memories are theirs, and the screen then adds, updates or removes the stored
 * device relationship. onCreate reads the device from the intent, builds the user checklist and
 * looks up the stored relationship; the matching loadX method restores the checked rows and sets
 * whether the primary button saves (SAVE) or adds (ADD_REMOVE). Each row tap recomputes the
 * selectedUser code through updateSelectedUser, which also enables or disables the buttons. Both
 * buttons run DatabaseTask, which calls saveSettings or addRemoveDevice by mode and navigates on
 * the result. The per-model relationship and user details live in static Constants fields, so this
 * screen reads and replaces state that other screens share.
 */
package com.cydezo.deviceClass.bloodPressure.ble;

import static com.obbetia.connect.healthmanager.core.util.Constants.SBC53DeviceConfiguration;
import static com.obbetia.connect.healthmanager.core.util.Constants.SBM37DeviceConfiguration;
import static com.obbetia.connect.healthmanager.core.util.Constants.SBM67DeviceConfiguration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCButton;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three models differ in list size (four rows for SBM67, two otherwise), in how the selected
 * users are encoded, and in which Constants fields they read and write.
 */
public class SbXDeviceSettingsScreen extends BaseActivity {

    /**
     * Named SLF4J logger; errors from the button handlers and DatabaseTask, and debug traces of
     * save, add and remove, go here.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Encoded selection. NO_USER (0) means nothing is checked. Two-user models use USER1, USER2 or
     * ALL_USER; SBM67 uses ALL_USER_SBM67 or the number built by getSelectedUser. It is restored
     * from the stored uuid and written back on save or add.
     */
    private long selectedUser = 0;
    /**
     * Value of the From extra. 0 makes a successful add open the instruction screen, while 1 only
     * sets isGotoBloodPressure there. It also picks the petrol/light green or orange/light orange
     * button drawables.
     */
    private int from = 0;
    private String TAG = SbXDeviceSettingsScreen.class.getSimpleName();
    /**
     * Mode read by DatabaseTask: SAVE when the stored relationship is trusted, ADD_REMOVE
     * otherwise. It is only ever assigned the empty string or one of the two constants, so the
     * equals calls in DatabaseTask never see null.
     */
    private String operationFrom = "";
    private final static String ADD_REMOVE = "ADD_REMOVE";
    private final static String SAVE = "SAVE";
    private Device mDevice = null;
    private List<String> sectionList = null;
    /**
     * Row models for the checklist. The adapter is built on this same list, so toggles made in the
     * adapter are visible to getSelectedUser and to the loadX methods.
     */
    private ArrayList<DeviceUser> userData = null;
    private UserMemoryListAdapter userMemoryListAdapter = null;
    private RecyclerView lstUsersList = null;
    private DeviceDataHelper deviceDataHelper = null;
    private boolean buttonVisible = false;
    Toolbar toolbar;
    /**
     * Set by onCreate or a loadX method before displayToolbar reads it; it stays empty when the
     * intent has no extras.
     */
    String toolbarTitle = "";
    /**
     * The removal branches write this value as the uuid, so a removed device reloads with no row
     * checked and the primary button disabled.
     */
    private static final int NO_USER = 0;
    private static final int USER1 = 1;
    private static final int USER2 = 2;
    private static final int ALL_USER = 3;
    /**
     * Stored when all four SBM67 rows are checked, instead of the digit code 101234 that
     * getSelectedUser would give; loadSbm67Data tests for it before decoding digits.
     */
    public static final int ALL_USER_SBM67 = 99;
    public SHCButton btn_next, btnRemoveBpDeviceData;
    public SHCTextView lblValidationSettings;
    private SharedPreferences sharedPreferences = null;
    public SHCTextView tvInfoSbm67Press, tvInfoSbm67UserMemory, tvInfoSbm67User, tvSbXRemoveDevice, tvLastConnectedDate, tvInfoSbmXPress;
    private CardView cvSbXRemoveDevice;
    private ImageView ivSbXRemoveDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbx_device_settings_screen);

        tvInfoSbm67Press = findViewById(R.id.tvInfoSbm67Press);
        tvInfoSbm67UserMemory = findViewById(R.id.tvInfoSbm67UserMemory);
        tvInfoSbm67User = findViewById(R.id.tvInfoSbm67User);
        btn_next = findViewById(R.id.btn_next);
        btnRemoveBpDeviceData = findViewById(R.id.btnRemoveBpDeviceData);
        cvSbXRemoveDevice = findViewById(R.id.cvSbXRemoveDevice);
        tvSbXRemoveDevice = findViewById(R.id.tvSbXRemoveDevice);
        tvLastConnectedDate = findViewById(R.id.tvLastConnectedDate);
        ivSbXRemoveDevice = findViewById(R.id.ivSbXRemoveDevice);
        tvInfoSbmXPress = findViewById(R.id.tvInfoSbmXPress);
        // The remove card starts hidden; only a trusted relationship found by a loadX method makes
        // it visible.
        cvSbXRemoveDevice.setVisibility(View.GONE);

        // Private preference file that holds the last BP connection time read below and the device
        // name and MAC that clearPreferences wipes on removal.
        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        // Without extras there is no device to configure, so the else branch finishes the
        // activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getInt("From");
            // API 33 added the type-checked getSerializable overload; older versions need the
            // cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mDevice = extras.getSerializable("device", Device.class);
            } else {
                mDevice = (Device) extras.getSerializable("device");
            }
            // The generic press hint is the default; the SBM67 branch swaps in its own hint and
            // shows its extra user-memory texts.
            tvInfoSbmXPress.setVisibility(View.VISIBLE);
            tvInfoSbm67Press.setVisibility(View.GONE);
            // The model is chosen by a case-insensitive name match. A name matching none of the
            // three keeps the defaults, and no model-specific data is loaded further down.
            if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName())) {
                tvSbXRemoveDevice.setText(getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBM67));
                ivSbXRemoveDevice.setImageResource(R.drawable.icon_sbm67_new);
                tvInfoSbmXPress.setVisibility(View.GONE);
                tvInfoSbm67Press.setVisibility(View.VISIBLE);
                tvInfoSbm67UserMemory.setVisibility(View.VISIBLE);
                tvInfoSbm67User.setVisibility(View.VISIBLE);
            } else if (mDevice != null && "SBC53".equalsIgnoreCase(mDevice.getDeviceName())) {
                tvSbXRemoveDevice.setText(getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBC53));
                ivSbXRemoveDevice.setImageResource(R.drawable.icon_sbc53);
                tvInfoSbm67UserMemory.setVisibility(View.GONE);
                tvInfoSbm67User.setVisibility(View.GONE);
            } else if (mDevice != null && "SBM37".equalsIgnoreCase(mDevice.getDeviceName())) {
                tvSbXRemoveDevice.setText(getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBM37));
                ivSbXRemoveDevice.setImageResource(R.drawable.icon_sbm37);
                tvInfoSbm67UserMemory.setVisibility(View.GONE);
                tvInfoSbm67User.setVisibility(View.GONE);
            }
            // With no stored timestamp the default 0 gives new Date(0); a null result leaves the
            // label's layout text unchanged.
            String conTime = Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampBP", 0)), true);
            if (conTime != null) {
                tvLastConnectedDate.setText(conTime);
            }
            deviceDataHelper = new DeviceDataHelper(this);
            lstUsersList = findViewById(R.id.lstUsersList);
            lstUsersList.setLayoutManager(new LinearLayoutManager(this));
            lblValidationSettings = findViewById(R.id.lblValidationSettings);
            // The row list must exist before the adapter is built on it, and the adapter must
            // exist before a loadX method checks its items.
            prepereSectionList();
            // The listeners read operationFrom only at click time, so registering them before the
            // mode is known does not fix the mode.
            initNextButtonListener();
            userMemoryListAdapter = new UserMemoryListAdapter(this, userData);
            lstUsersList.setAdapter(userMemoryListAdapter);
            userMemoryListAdapter.notifyDataSetChanged();
            // Relationship between the current app user (Constants.USER_ID) and this device; its
            // trusted flag decides between update mode and add mode.
            DeviceClientRelationship deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
            if (deviceClientRelationship != null) {
                if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName())) {
                    loadSbm67Data(deviceClientRelationship);
                } else if (mDevice != null && "SBC53".equalsIgnoreCase(mDevice.getDeviceName())) {
                    loadSbc53Data(deviceClientRelationship);
                } else if (mDevice != null && "SBM37".equalsIgnoreCase(mDevice.getDeviceName())) {
                    loadSbm37Data(deviceClientRelationship);
                }
            } else {
                // no relationship stored yet for this device
                toolbarTitle = mDevice.getDeviceName().toString();
                // With no stored relationship the screen behaves like an untrusted device, so the
                // primary button starts the add flow.
                cvSbXRemoveDevice.setVisibility(View.GONE);
                buttonVisible = false;
                operationFrom = ADD_REMOVE;
            }
        } else {
            // The finish override below also sets Constants.IS_NEW_TASK; displayToolbar still runs
            // after this branch.
            finish();
        }
        // Runs last so the toolbar uses the title chosen by the loadX method or by the
        // no-relationship branch.
        displayToolbar();
    }

    public void initNextButtonListener() {
        // Primary button. DatabaseTask uses whatever operationFrom holds, so it saves for a
        // trusted device and adds for any other.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new DatabaseTask().execute();
                } catch (Exception ex) {
                    SbXDeviceSettingsScreen.this.log.error(TAG + "Error executing Database task" + ex);
                }
            }
        });
        // Remove button. Setting ADD_REMOVE for a trusted model makes addRemoveDevice take its
        // removal branch, which returns false, so onPostExecute presses back.
        btnRemoveBpDeviceData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName()) && SBM67DeviceConfiguration != null && SBM67DeviceConfiguration.isTrusted()) {
                        operationFrom = ADD_REMOVE;
                    } else if (mDevice != null && "SBC53".equalsIgnoreCase(mDevice.getDeviceName()) && SBC53DeviceConfiguration != null && SBC53DeviceConfiguration.isTrusted()) {
                        operationFrom = ADD_REMOVE;
                    } else if (mDevice != null && "SBM37".equalsIgnoreCase(mDevice.getDeviceName()) && SBM37DeviceConfiguration != null && SBM37DeviceConfiguration.isTrusted()) {
                        operationFrom = ADD_REMOVE;
                    }

                    // Runs even when no branch above matched, with the mode onCreate chose.
                    new DatabaseTask().execute();
                } catch (Exception ex) {
                    SbXDeviceSettingsScreen.this.log.error(TAG + "Error executing Database task" + ex);
                }
            }
        });
    }

    private void displayToolbar() {
        // Get toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarManagement toolbarMgmt = new ToolbarManagement(this);
        // The back callback clears isGotoBloodPressure before dispatching back, the same as the
        // onBackPressed override; the save and info callbacks do nothing.
        ToolBarClickCallBack toolBarClickCallBack = new ToolBarClickCallBack() {
            @Override
            public void clickBackButton() {
                Constants.isGotoBloodPressure = false;
                getOnBackPressedDispatcher().onBackPressed();
            }

            @Override
            public void clickSaveButton() {

            }

            @Override
            public void clickInfoButton() {

            }
        };
        toolbarMgmt.showToolbar(this, toolbar, true, true, true, toolbarTitle, false, false, toolBarClickCallBack);
    }

    /**
     * Update path for a trusted device. It needs loaded user details (id above 0) and a non-empty
     * selection, then marks the relationship trusted and persists it together with the user
     * details carrying the new uuid and relationship id. If validation fails, it only shows the
     * label. It returns false on every path, and onPostExecute ignores the result in SAVE mode and
     * opens the blood-pressure tab either way.
     */
    private boolean saveSettings() {
        if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName())) {
            if (Constants.currentSBM67User.getId() > 0 && selectedUser != NO_USER) {
                Constants.SBM67DeviceConfiguration.setTrusted(true);
                deviceDataHelper.updateDeviceClientRelationship(SBM67DeviceConfiguration);
                Constants.currentSBM67User.setUuid(selectedUser);
                Constants.currentSBM67User.setDeviceClientRelationshipId(SBM67DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM67User);
                log.debug("SBM67 : Update Settings : SelectedUser : " + selectedUser);
                Constants.isGotoBloodPressure = true;
            } else {
                // This method runs inside DatabaseTask, so the label change is posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (mDevice != null && "SBC53".equalsIgnoreCase(mDevice.getDeviceName())) {
            // Same checks and writes as the SBM67 branch, applied to the SBC53 configuration and
            // user.
            if (Constants.currentSBC53User.getId() > 0 && selectedUser != NO_USER) {
                Constants.SBC53DeviceConfiguration.setTrusted(true);
                deviceDataHelper.updateDeviceClientRelationship(SBC53DeviceConfiguration);
                Constants.currentSBC53User.setUuid(selectedUser);
                Constants.currentSBC53User.setDeviceClientRelationshipId(SBC53DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBC53User);
                log.debug("SBC53 : Update Settings : SelectedUser : " + selectedUser);
                Constants.isGotoBloodPressure = true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (mDevice != null && "SBM37".equalsIgnoreCase(mDevice.getDeviceName())) {
            // Same checks and writes again, applied to the SBM37 configuration and user.
            if (Constants.currentSBM37User.getId() > 0 && selectedUser != NO_USER) {
                Constants.SBM37DeviceConfiguration.setTrusted(true);
                deviceDataHelper.updateDeviceClientRelationship(SBM37DeviceConfiguration);
                Constants.currentSBM37User.setUuid(selectedUser);
                Constants.currentSBM37User.setDeviceClientRelationshipId(SBM37DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM37User);
                log.debug("SBM37 : Update Settings : SelectedUser : " + selectedUser);
                Constants.isGotoBloodPressure = true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }

        }

        return false;
    }

    /**
     * Returns the model method's result. true leads onPostExecute to
     * navigateToBPInstructionActivity and false to a back press; an unknown model returns false.
     */
    private boolean addRemoveDevice() {
        if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName())) {
            return addRemoveSbm67();
        } else if (mDevice != null && "SBC53".equalsIgnoreCase(mDevice.getDeviceName())) {
            return addRemoveSbc53();

        } else if (mDevice != null && "SBM37".equalsIgnoreCase(mDevice.getDeviceName())) {
            return addRemoveSbm37();
        }
        return false;
    }

    /**
     * Used after SAVE. It closes the device info screen, sets the TabbedActivity static flag,
     * starts the tab activity and finishes this screen so it is not left on the back stack.
     */
    private void navigateToBloodPressure() {
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        Constants.isGotoBloodPressure = true;
        Intent intent = new Intent(SbXDeviceSettingsScreen.this, TabbedActivity.class);
        TabbedActivity.isFromOtherActivity = true;
        startActivity(intent);
        finish();
    }

    /**
     * Used after a successful add. With from 0 it resets the BLE transfer-completed flag and opens
     * the instruction screen with the same From and device extras; with from 1 it only sets
     * isGotoBloodPressure. This method does not finish the screen.
     */
    private void navigateToBPInstructionActivity() {
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        if (from == 0) {
            Constants.isGotoBloodPressure = true;
            BleConstants.isBloodPressureDataTransferCompletedAndDisConnect = false;
            Intent bloodPressurePerformActivity = new Intent(SbXDeviceSettingsScreen.this, BloodPressureInstructionActivity.class);
            TabbedActivity.isFromOtherActivity = true;
            bloodPressurePerformActivity.putExtra("From", from);
            bloodPressurePerformActivity.putExtra("device", mDevice);
            startActivity(bloodPressurePerformActivity);
        } else if (from == 1) {
            Constants.isGotoBloodPressure = true;
        }

    }

    /**
     * Builds rows with ids 1 and 2, plus 3 and 4 for SBM67. Each id equals its position plus one.
     * loadSbm67Data relies on this when it maps a decoded digit to getItem(id - 1), and
     * updateSelectedUser relies on SBM67 having exactly four rows.
     */
    private void prepereSectionList() {
        userData = new ArrayList<DeviceUser>();
        DeviceUser deviceUser = new DeviceUser();
        deviceUser.setName(getString(com.dalnenor.bleapi.R.string.BM85UserSelection_User1));
        deviceUser.setChecked(false);
        deviceUser.setId(1);
        userData.add(deviceUser);

        deviceUser = new DeviceUser();
        deviceUser.setName(getString(com.dalnenor.bleapi.R.string.BM85UserSelection_User2));
        deviceUser.setChecked(false);
        deviceUser.setId(2);
        userData.add(deviceUser);

        if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName())) {
            deviceUser = new DeviceUser();
            deviceUser.setName(getString(com.dalnenor.bleapi.R.string.BM85UserSelection_User3));
            deviceUser.setChecked(false);
            deviceUser.setId(3);
            userData.add(deviceUser);

            deviceUser = new DeviceUser();
            deviceUser.setName(getString(com.dalnenor.bleapi.R.string.BM85UserSelection_User4));
            deviceUser.setChecked(false);
            deviceUser.setId(4);
            userData.add(deviceUser);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the button state reflects the selection a loadX method
        // restored; the validation text is reset on each return to the screen.
        lblValidationSettings.setText(com.dalnenor.bleapi.R.string.BM85Validation_SelectUser);
        checkSelectedUserAndUpdateButton(selectedUser);
    }

    /**
     * Every finish of this activity, including the one in onCreate, sets IS_NEW_TASK after the
     * base finish.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Forgets the remembered BP device name and MAC when a device is removed; commit writes before
     * returning, so the values are gone before the removal flow continues.
     */
    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("LastConnectedDeviceNameBP", null);
            editor.putString("LastConnectedDeviceMacBP", null);
            editor.commit();
        }
    }

    /**
     * Runs the chosen database operation in doInBackground and navigates in onPostExecute. An
     * exception from the operation is logged and turned into false, which outside SAVE mode means
     * going back.
     */
    private class DatabaseTask extends SHCThreading<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // When operationFrom matches neither constant, doInBackground falls through and
                // returns false.
                if (operationFrom.equals(ADD_REMOVE)) {
                    return addRemoveDevice();
                } else if (operationFrom.equals(SAVE)) {
                    return saveSettings();
                }
            } catch (Exception ex) {
                SbXDeviceSettingsScreen.this.log.error(TAG + "Database task" + ex);
                Log.d(TAG, "DatabaseTask");
            }
            return false;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // SAVE ignores the result. Any other mode, including an empty one, branches on it:
            // true opens the instruction flow, false presses back.
            if (operationFrom.equals(SAVE)) {
                navigateToBloodPressure();
            } else {
                if (result)
                    navigateToBPInstructionActivity();
                else
                    getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }

    /**
     * Encodes the checked SBM67 rows as a number: the prefix 10 followed by each checked id in
     * list order. Example: rows with ids 1 and 3 checked give "1013", which parses to 1013. Any
     * result with at least one checked row is at least 101, so it never equals NO_USER, USER1,
     * USER2, ALL_USER or ALL_USER_SBM67.
     */
    private long getSelectedUser() {
        // "10" prefix followed by the ids of all checked users
        String selectedUserId = "10";

        // Iterating through all the items in the adapter
        if (userMemoryListAdapter != null) {
            for (int i = 0; i < userMemoryListAdapter.getItemCount(); i++) {
                DeviceUser deviceUser = userMemoryListAdapter.getItem(i);

                if (deviceUser.isChecked()) {
                    selectedUserId += deviceUser.getId();
                }

            }
        }

        // With no row checked this would return 10, but updateSelectedUser maps that case to
        // NO_USER before calling here.
        return Long.parseLong(selectedUserId);
    }

    /**
     * Row model: display name, id starting at 1, and a checked flag that the adapter's click
     * handler flips.
     */
    private class DeviceUser {

        private String name;
        private int id;
        private boolean isChecked;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
    }

    /**
     * Adapter over the activity's row list. Besides binding rows, it writes the activity's
     * selectedUser field and refreshes the button state on each tap.
     */
    public class UserMemoryListAdapter extends RecyclerView.Adapter<UserMemoryListAdapter.ViewHolder> {


        private List<DeviceUser> userList;
        private LayoutInflater inflater;

        /**
         * Keeps the list reference as given, so the activity and the adapter share the same
         * DeviceUser objects.
         */
        public UserMemoryListAdapter(Context context, List<DeviceUser> languageList) {
            this.userList = languageList;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_new_checkbox, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DeviceUser deviceUser = userList.get(position);
            holder.lblLanguageName.setText(deviceUser.getName());

            // Check state is always taken from the model, because recycled rows may still show a
            // previous row's state.
            holder.chkLanguage.setChecked(deviceUser.isChecked());


            // A tap anywhere on the row flips the model, and notifyDataSetChanged redraws the
            // CheckBox from it; the CheckBox itself is never read.
            holder.itemView.setOnClickListener(view -> {
                boolean isChecked = deviceUser.isChecked();
                deviceUser.setChecked(!isChecked);
                updateSelectedUser(deviceUser);
                notifyDataSetChanged();
            });
        }

        /**
         * Maps the checked rows to the selectedUser code. SBM67 reads four rows: all checked gives
         * 99, none gives 0, anything else gives the 10-prefixed digit code. Other models read two
         * rows: both give 3, first only gives 1, second only gives 2, none gives 0. Example: on an
         * SBC53 with only the second row checked, selectedUser becomes 2.
         */
        private void updateSelectedUser(DeviceUser deviceUser) {
            if (mDevice != null && "SBM67".equalsIgnoreCase(mDevice.getDeviceName())) {
                if (userList.get(0).isChecked() && userList.get(1).isChecked() && userList.get(2).isChecked() && userList.get(3).isChecked()) {
                    selectedUser = ALL_USER_SBM67;
                } else if (!userList.get(0).isChecked() && !userList.get(1).isChecked() && !userList.get(2).isChecked() && !userList.get(3).isChecked()) {
                    selectedUser = NO_USER;
                } else {
                    selectedUser = getSelectedUser();
                }
            } else {
                if (userList.get(0).isChecked() && userList.get(1).isChecked()) {
                    selectedUser = ALL_USER;
                } else if (userList.get(0).isChecked() && !userList.get(1).isChecked()) {
                    selectedUser = USER1;
                } else if (!userList.get(0).isChecked() && userList.get(1).isChecked()) {
                    selectedUser = USER2;
                } else {
                    selectedUser = NO_USER;
                }
            }
            // Keeps the buttons and the validation label in step with every toggle.
            checkSelectedUserAndUpdateButton(selectedUser);
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView lblLanguageName;

            CheckBox chkLanguage;

            public ViewHolder(View itemView) {
                super(itemView);
                lblLanguageName = itemView.findViewById(R.id.lblLanguageName);

                chkLanguage = itemView.findViewById(R.id.chkLanguage);
            }
        }

        public DeviceUser getItem(int i) {
            return userList.get(i);
        }
    }

    /**
     * Any non-zero selection enables both buttons and hides the validation label; zero disables
     * them and shows it. from == 1 picks the petrol/light green drawables, any other value the
     * orange/light orange ones.
     */
    private void checkSelectedUserAndUpdateButton(long selectedUser) {
        if (selectedUser != NO_USER) {
            btn_next.setEnabled(true);
            if (from == 1) {
                btn_next.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_bg_button_pertol, null));
            } else {
                btn_next.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_bg_button_orange, null));
            }

            btnRemoveBpDeviceData.setEnabled(true);
            lblValidationSettings.setVisibility(View.INVISIBLE);
        } else {
            btn_next.setEnabled(false);
            if (from == 1) {
                btn_next.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_bg_button_lightgreen, null));
            } else {
                btn_next.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_bg_button_lightorange, null));
            }
            btnRemoveBpDeviceData.setEnabled(false);
            lblValidationSettings.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stores the relationship, loads its user details and restores selectedUser from their uuid.
     * Trusted: SAVE mode, an Update button, a visible remove card, and rows checked from the uuid.
     * Untrusted: ADD_REMOVE mode, a Next button and no remove card.
     */
    private void loadSbm67Data(DeviceClientRelationship deviceClientRelationship) {
        // Writes the shared static field that saveSettings and addRemoveSbm67 read later, so it is
        // set before any button can be used.
        SBM67DeviceConfiguration = deviceClientRelationship;
        Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(SBM67DeviceConfiguration.getId());
        selectedUser = Constants.currentSBM67User.getUuid();
        if (SBM67DeviceConfiguration.isTrusted()) {
            buttonVisible = true;
            operationFrom = SAVE;
            cvSbXRemoveDevice.setVisibility(View.VISIBLE);
            toolbarTitle = getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices);
            btn_next.setButtonType(getString(com.dalnenor.bleapi.R.string.button_secondary_petrol));
            btn_next.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
            userMemoryListAdapter.notifyDataSetChanged();

            if (selectedUser == ALL_USER_SBM67) {
                userMemoryListAdapter.getItem(0).setChecked(true);
                userMemoryListAdapter.getItem(1).setChecked(true);
                userMemoryListAdapter.getItem(2).setChecked(true);

                userMemoryListAdapter.getItem(3).setChecked(true);
                userMemoryListAdapter.notifyDataSetChanged();
            } else {
                // Decodes the digits after the 10 prefix. For uuid 1024 the string is "1024":
                // index 2 gives 2 and index 3 gives 4, checking the rows at positions 1 and 3. A
                // uuid under 100, such as 0, leaves every row unchecked.
                int id;
                int i = 2;
                String users = String.valueOf(selectedUser);
                while (i < users.length()) {
                    id = Integer.parseInt(users.substring(i, i + 1));
                    userMemoryListAdapter.getItem(id - 1).setChecked(true);
                    i++;
                }
                userMemoryListAdapter.notifyDataSetChanged();
            }
        } else {
            btn_next.setButtonType(getString(com.dalnenor.bleapi.R.string.button_primary_orange));
            btn_next.setText(getResources().getString(com.dalnenor.bleapi.R.string.Btn_Next));
            cvSbXRemoveDevice.setVisibility(View.GONE);
            buttonVisible = false;
            operationFrom = ADD_REMOVE;
        }
    }

    /**
     * Same flow as loadSbm67Data for the two-row SBC53. Codes 3, 1 and 2 check both rows, the
     * first or the second; any other uuid, including 0, leaves both unchecked.
     */
    private void loadSbc53Data(DeviceClientRelationship deviceClientRelationship) {
        SBC53DeviceConfiguration = deviceClientRelationship;
        Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(SBC53DeviceConfiguration.getId());
        selectedUser = Constants.currentSBC53User.getUuid();
        if (SBC53DeviceConfiguration.isTrusted()) {
            buttonVisible = true;
            operationFrom = SAVE;
            cvSbXRemoveDevice.setVisibility(View.VISIBLE);
            toolbarTitle = getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices);
            btn_next.setButtonType(getString(com.dalnenor.bleapi.R.string.button_secondary_petrol));
            btn_next.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
            userMemoryListAdapter.notifyDataSetChanged();

            if (selectedUser == ALL_USER) {
                userMemoryListAdapter.getItem(0).setChecked(true);
                userMemoryListAdapter.getItem(1).setChecked(true);
                userMemoryListAdapter.notifyDataSetChanged();
            } else if (selectedUser == USER1) {
                userMemoryListAdapter.getItem(0).setChecked(true);
                userMemoryListAdapter.getItem(1).setChecked(false);
                userMemoryListAdapter.notifyDataSetChanged();
            } else if (selectedUser == USER2) {
                userMemoryListAdapter.getItem(0).setChecked(false);
                userMemoryListAdapter.getItem(1).setChecked(true);
                userMemoryListAdapter.notifyDataSetChanged();
            }
        } else {
            btn_next.setButtonType(getString(com.dalnenor.bleapi.R.string.button_primary_orange));
            btn_next.setText(getResources().getString(com.dalnenor.bleapi.R.string.Btn_Next));
            cvSbXRemoveDevice.setVisibility(View.GONE);
            buttonVisible = false;
            operationFrom = ADD_REMOVE;
        }
    }

    /**
     * Same flow for the SBM37, writing SBM37DeviceConfiguration and Constants.currentSBM37User.
     */
    private void loadSbm37Data(DeviceClientRelationship deviceClientRelationship) {
        SBM37DeviceConfiguration = deviceClientRelationship;
        Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(SBM37DeviceConfiguration.getId());
        selectedUser = Constants.currentSBM37User.getUuid();
        if (SBM37DeviceConfiguration.isTrusted()) {
            buttonVisible = true;
            operationFrom = SAVE;
            cvSbXRemoveDevice.setVisibility(View.VISIBLE);
            toolbarTitle = getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices);
            btn_next.setButtonType(getString(com.dalnenor.bleapi.R.string.button_secondary_petrol));
            btn_next.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
            userMemoryListAdapter.notifyDataSetChanged();

            if (selectedUser == ALL_USER) {
                userMemoryListAdapter.getItem(0).setChecked(true);
                userMemoryListAdapter.getItem(1).setChecked(true);
                userMemoryListAdapter.notifyDataSetChanged();
            } else if (selectedUser == USER1) {
                userMemoryListAdapter.getItem(0).setChecked(true);
                userMemoryListAdapter.getItem(1).setChecked(false);
                userMemoryListAdapter.notifyDataSetChanged();
            } else if (selectedUser == USER2) {
                userMemoryListAdapter.getItem(0).setChecked(false);
                userMemoryListAdapter.getItem(1).setChecked(true);
                userMemoryListAdapter.notifyDataSetChanged();
            }
        } else {
            btn_next.setButtonType(getString(com.dalnenor.bleapi.R.string.button_primary_orange));
            btn_next.setText(getResources().getString(com.dalnenor.bleapi.R.string.Btn_Next));
            cvSbXRemoveDevice.setVisibility(View.GONE);
            buttonVisible = false;
            operationFrom = ADD_REMOVE;
        }
    }

    /**
     * Three cases by the stored relationship. If it is persisted (id above 0) and trusted, the
     * device is removed: it is marked untrusted, uuid 0 is written, the remembered device is
     * cleared, the shared configuration is dropped, and the method returns false. If it is
     * persisted but untrusted, it is marked trusted again with the selected users, and the method
     * returns true. Otherwise trusted objects with the selected uuid are prepared in memory
     * without any database write; an empty selection instead shows the validation label and
     * returns false.
     */
    private boolean addRemoveSbm67() {
        if (SBM67DeviceConfiguration != null && SBM67DeviceConfiguration.getId() > 0 && SBM67DeviceConfiguration.isTrusted()) {
            SBM67DeviceConfiguration.setTrusted(false);
            deviceDataHelper.updateDeviceClientRelationship(SBM67DeviceConfiguration);
            selectedUser = NO_USER;
            Constants.currentSBM67User.setUuid(selectedUser);
            Constants.currentSBM67User.setDeviceClientRelationshipId(SBM67DeviceConfiguration.getId());
            deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM67User);
            clearPreferences();
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            // Set to null only after the database writes that still read it; from here on this
            // model counts as not configured on this screen.
            SBM67DeviceConfiguration = null;
            Constants.isGotoBloodPressure = false;
            Utility.checkAddedBluetoothDevices();
            log.debug("SBM67 : Remove");
            // false makes onPostExecute press back, so the screen closes after a removal.
            return false;
        } else if (SBM67DeviceConfiguration != null && SBM67DeviceConfiguration.getId() > 0 && !SBM67DeviceConfiguration.isTrusted()) {
            if (selectedUser != NO_USER) {
                SBM67DeviceConfiguration.setTrusted(true);
                Constants.currentSBM67User.setUuid(selectedUser);
                Constants.currentSBM67User.setDeviceClientRelationshipId(SBM67DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientRelationship(SBM67DeviceConfiguration);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM67User);
                Constants.isGotoBloodPressure = true;
                log.debug("SBM67 : Added : SelectedUser : " + selectedUser);
                Constants.isBluetoothDevicesAdded = true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
            // true sends onPostExecute to navigateToBPInstructionActivity after the re-add.
            return true;
        } else {
            log.debug("SBM67 : Adding Flow : SelectedUser : " + selectedUser);
            if (selectedUser != NO_USER) {
                // Objects are created only when absent, so an unsaved relationship and user left
                // from an earlier pass are reused.
                if (SBM67DeviceConfiguration == null) {
                    SBM67DeviceConfiguration = new DeviceClientRelationship();
                }
                if (Constants.currentSBM67User == null) {
                    Constants.currentSBM67User = new DeviceClientDetails();
                }
                SBM67DeviceConfiguration.setTrusted(true);
                Constants.currentSBM67User.setUuid(selectedUser);
                // true makes onPostExecute continue to the instruction flow with the prepared
                // in-memory configuration.
                return true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
                return false;
            }

        }
    }

    /**
     * Same three-case add and remove logic as addRemoveSbm67, applied to SBC53DeviceConfiguration
     * and Constants.currentSBC53User.
     */
    private boolean addRemoveSbc53() {
        if (SBC53DeviceConfiguration != null && SBC53DeviceConfiguration.getId() > 0 && SBC53DeviceConfiguration.isTrusted()) {
            SBC53DeviceConfiguration.setTrusted(false);
            deviceDataHelper.updateDeviceClientRelationship(SBC53DeviceConfiguration);
            selectedUser = NO_USER;
            Constants.currentSBC53User.setUuid(selectedUser);
            Constants.currentSBC53User.setDeviceClientRelationshipId(SBC53DeviceConfiguration.getId());
            deviceDataHelper.updateDeviceClientDetails(Constants.currentSBC53User);
            clearPreferences();
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            SBC53DeviceConfiguration = null;
            Constants.isGotoBloodPressure = false;
            Utility.checkAddedBluetoothDevices();
            log.debug("SBC53 : Remove");
            return false;
        } else if (SBC53DeviceConfiguration != null && SBC53DeviceConfiguration.getId() > 0 && !SBC53DeviceConfiguration.isTrusted()) {
            if (selectedUser != NO_USER) {
                SBC53DeviceConfiguration.setTrusted(true);
                Constants.currentSBC53User.setUuid(selectedUser);
                Constants.currentSBC53User.setDeviceClientRelationshipId(SBC53DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientRelationship(SBC53DeviceConfiguration);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBC53User);
                Constants.isGotoBloodPressure = true;
                log.debug("SBC53 : Added : SelectedUser : " + selectedUser);
                Constants.isBluetoothDevicesAdded = true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
            return true;
        } else {
            log.debug("SBC53 : Adding Flow : SelectedUser : " + selectedUser);
            if (selectedUser != NO_USER) {
                if (SBC53DeviceConfiguration == null) {
                    SBC53DeviceConfiguration = new DeviceClientRelationship();
                }
                if (Constants.currentSBC53User == null) {
                    Constants.currentSBC53User = new DeviceClientDetails();
                }
                SBC53DeviceConfiguration.setTrusted(true);
                Constants.currentSBC53User.setUuid(selectedUser);
                return true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
                return false;
            }

        }
    }

    /**
     * Same three-case add and remove logic, applied to SBM37DeviceConfiguration and
     * Constants.currentSBM37User.
     */
    private boolean addRemoveSbm37() {
        if (SBM37DeviceConfiguration != null && SBM37DeviceConfiguration.getId() > 0 && SBM37DeviceConfiguration.isTrusted()) {
            SBM37DeviceConfiguration.setTrusted(false);
            deviceDataHelper.updateDeviceClientRelationship(SBM37DeviceConfiguration);
            selectedUser = NO_USER;
            Constants.currentSBM37User.setUuid(selectedUser);
            Constants.currentSBM37User.setDeviceClientRelationshipId(SBM37DeviceConfiguration.getId());
            deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM37User);
            clearPreferences();
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            SBM37DeviceConfiguration = null;
            Constants.isGotoBloodPressure = false;
            Utility.checkAddedBluetoothDevices();
            log.debug("SBM37 : Remove");
            return false;
        } else if (SBM37DeviceConfiguration != null && SBM37DeviceConfiguration.getId() > 0 && !SBM37DeviceConfiguration.isTrusted()) {
            if (selectedUser != NO_USER) {
                SBM37DeviceConfiguration.setTrusted(true);
                Constants.currentSBM37User.setUuid(selectedUser);
                Constants.currentSBM37User.setDeviceClientRelationshipId(SBM37DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientRelationship(SBM37DeviceConfiguration);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM37User);
                Constants.isGotoBloodPressure = true;
                log.debug("SBM37 : Added : SelectedUser : " + selectedUser);
                Constants.isBluetoothDevicesAdded = true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
            return true;
        } else {
            log.debug("SBM37 : Adding Flow : SelectedUser : " + selectedUser);
            if (selectedUser != NO_USER) {
                if (SBM37DeviceConfiguration == null) {
                    SBM37DeviceConfiguration = new DeviceClientRelationship();
                }
                if (Constants.currentSBM37User == null) {
                    Constants.currentSBM37User = new DeviceClientDetails();
                }
                SBM37DeviceConfiguration.setTrusted(true);
                Constants.currentSBM37User.setUuid(selectedUser);
                return true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
                return false;
            }

        }
    }
    /**
     * Clears isGotoBloodPressure before leaving, the same as the toolbar back callback.
     */
    @Override
    public void onBackPressed() {
        Constants.isGotoBloodPressure = false;
        super.onBackPressed();
    }
}
