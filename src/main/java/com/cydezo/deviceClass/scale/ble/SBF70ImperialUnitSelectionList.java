/*
 * Lets the user pick the scale's weight unit and its user detection limit, then moves on to the
 * next setup step. onCreate connects to the shared BleApi and reads the current values from
 * Constants.BF800DeviceConfiguration. It builds two spinners from those values, whose listeners
 * keep currentUnit and currentDetectionLimit up to date. btnNext sends only the values that differ
 * from the stored configuration to the scale, saves them through DeviceDataHelper, and then routes
 * by the "selectedUserType" extra. The screen takes Otto disconnect events only between onResume
 * and onPause, and closes itself when the scale disconnects.
 */
package com.cydezo.deviceClass.scale.ble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.enums.WeightThreshold;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.utility.extendedControls.SHCButton;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCSpinner;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF70ImperialUnitSelectionList extends BaseActivity implements View.OnClickListener
{

    /**
     * Looked up in displayToolbar, which onCreate calls after the view fields are bound.
     */
    Toolbar toolbar;
    private Logger log = LoggerFactory.getLogger(SBF70ImperialUnitSelectionList.class);
    private final static String TAG = SBF70ImperialUnitSelectionList.class.getSimpleName();
    /**
     * Copied from the "mode" extra and passed on unchanged to SBF70UserSettings from the user
     * settings link.
     */
    int mode;
    /**
     * Chooses the settings card's visibility, the button label and btnNext's next screen. Expected
     * values are "New_User", "Existing_User" and "Existing_User_Setting".
     */
    String userType;
    private SHCSpinner edUnit, edUserAssignment;
    private SHCTextView tvDeviceInformation, tvUserSettings;
    private SHCButton btnnext;
    private CardView cardView;
    /**
     * Starts as the stored device unit and then follows the unit spinner. btnNext compares it with
     * the stored unit to decide whether to send anything.
     */
    private int currentUnit;
    /**
     * Starts as the stored detection limit and then holds the WeightThreshold value of the
     * selected spinner row.
     */
    private int currentDetectionLimit;
    private String currentDetactionLimitData;
    private String currentUnitName;
    /**
     * Stays null when BLE is disabled or unsupported, and then btnNext skips both update blocks.
     */
    private BleApi mBleApi = null;
    private ArrayList<String> sectionList = null;
    private ArrayList<ImperialUnit> imperialUnitList = null;
    private DeviceDataHelper deviceDataHelper = null;
    private ImageView ivUAInfoScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_imperial_unit_selection_listview);

        deviceDataHelper = new DeviceDataHelper(this);
        try
        {
            mBleApi = BleApi.getInstance(getApplicationContext());
            // Mode 1 is set on the shared BLE instance before the scale configuration is read. If
            // BLE is disabled or unsupported, mBleApi stays null and btnNext sends and stores no
            // changes.
            mBleApi.setScaleDataTransferMode(1);
        }
        catch (BleNotEnableException e)
        {
            log.error("Ble feature is not enabled.", e);
        }
        catch (BleNotSupportedException e)
        {
            log.error("Ble feature is not supported.", e);
        }
        // Both values must be read before the spinners are built, because the spinners use them to
        // preselect their rows.
        currentUnit = Constants.BF800DeviceConfiguration.getDeviceUnit();
        currentDetectionLimit = Constants.BF800DeviceConfiguration.getUserDetectionLimits();

        // The views must be bound before initClick and the visibility switch below, which use
        // these fields.
        initVariables();

        initClick();

        // get the user type and mode
        // user type will decides whether to show or hide the user allocation options
        Bundle bundle = getIntent().getExtras();
        userType = bundle.getString("selectedUserType");
        mode = bundle.getInt("mode");

        // When the extra is missing or has another value, the card and the button keep their
        // layout defaults.
        if (userType != null)
        {
            log.debug(TAG + " onCreate : user type ", ": " + userType + ", mode :" + mode);
            if (userType.equals("New_User"))
            {
                cardView.setVisibility(View.GONE);
            }
            else if (userType.equals("Existing_User"))
            {
                cardView.setVisibility(View.VISIBLE);
            }
            else if (userType.equals("Existing_User_Setting"))
            {
                cardView.setVisibility(View.GONE);
                // In settings mode the button reads as Update, and btnNext then returns to the
                // previous screen instead of opening a new one.
                btnnext.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
            }
        }

        displayToolbar();
        iniUnitSpinner();
        iniUserAllocationSpinner();
    }

    private void displayToolbar()
    {
        // app bar initialize
        toolbar = findViewById(R.id.add_user_toolbar);
        ToolbarManagement toolbarManagement = new ToolbarManagement(this);
        ToolBarClickCallBack clickCallBack = new ToolBarClickCallBack()
        {
            @Override
            public void clickBackButton()
            {
                onBackPressed();
            }

            @Override
            public void clickInfoButton()
            {

            }

            @Override
            public void clickSaveButton()
            {

            }
        };
        // Only the back button has behaviour. The info and save callbacks are empty, so those
        // buttons do nothing.
        toolbarManagement.showToolbar(this, toolbar, true, true, true, getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70), false, false, clickCallBack);
    }

    private void initVariables()
    {
        edUnit = findViewById(R.id.edUnit);
        edUserAssignment = findViewById(R.id.edUserAssignment);
        tvDeviceInformation = findViewById(R.id.tvDeviceInformation);
        tvUserSettings = findViewById(R.id.tvUserSettings);
        ivUAInfoScreen = findViewById(R.id.ivUAInfoScreen);

        btnnext = findViewById(R.id.btn_next);
        cardView = findViewById(R.id.crSettings);

    }

    private void initClick()
    {
        // Any exception while attaching listeners is logged and swallowed, so onCreate carries on
        // with whatever listeners were already set.
        try
        {
            tvDeviceInformation.setOnClickListener(this);
            tvUserSettings.setOnClickListener(this);
            ivUAInfoScreen.setOnClickListener(this);
            btnnext.setOnClickListener(this);
        }
        catch (Exception ex)
        {
            log.error(TAG + " initClick ", ex);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Routes each of the four clickable views by its id. Clicks from any other view fall
        // through with no action.
        switch (v.getId())
        {
            case R.id.tvDeviceInformation:
                startDeviceInformation();
                break;
            case R.id.tvUserSettings:
                startUserSettings();
                break;
            case R.id.ivUAInfoScreen:
                UserAssignmentInfo();
                break;
            case R.id.btn_next:
                btnNext();
                break;
        }
    }

    /**
     * Builds the rows and preselects the one whose code matches currentUnit. For example, a stored
     * unit of 2 matches index 1, the lb row. If no row matches, the spinner keeps its default
     * first row.
     */
    private void iniUnitSpinner()
    {
        final ArrayList<ImperialUnit> unitList = getImperialUnitData();
        final UnitListAdapter unitListAdapter = new UnitListAdapter(this, R.layout.spinner_dropdown_item, unitList);
        edUnit.setAdapter(unitListAdapter);

        for (int i = 0; i < unitList.size(); i++)
        {
            if (unitList.get(i).getUnit() == currentUnit)
            {
                edUnit.setSelection(i);
                break;
            }
        }
        // The listener is attached after the preselection. From then on each selection overwrites
        // currentUnit and currentUnitName, which btnNext reads.
        edUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                ImperialUnit unit = (ImperialUnit) adapterView.getItemAtPosition(i);
                currentUnitName = unit.getUnitName();
                currentUnit = unit.getUnit();
                unitListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

    }

    /**
     * Works like the unit spinner but matches currentDetectionLimit against each row's
     * WeightThreshold value. If none matches, the first row stays selected.
     */
    private void iniUserAllocationSpinner()
    {
        final ArrayList<UserAllocationLimit> userAllocationLimitsList = getUserAllocationLimitData();
        final UserAllocationLimitListAdapter userAllocationLimitListAdapter = new UserAllocationLimitListAdapter(this, R.layout.spinner_dropdown_item, userAllocationLimitsList);
        edUserAssignment.setAdapter(userAllocationLimitListAdapter);

        for (int i = 0; i < userAllocationLimitsList.size(); i++)
        {
            if (userAllocationLimitsList.get(i).getLimit() == currentDetectionLimit)
            {
                edUserAssignment.setSelection(i);
                break;
            }
        }
        edUserAssignment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                UserAllocationLimit userAllocationLimit = (UserAllocationLimit) adapterView.getItemAtPosition(i);
                currentDetactionLimitData = userAllocationLimit.getAllocationLimit();
                currentDetectionLimit = userAllocationLimit.getLimit();
                userAllocationLimitListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

    }

    /**
     * Shows an information popup that cannot be cancelled with back or an outside tap, so the
     * button inside it is the only way to close it.
     */
    private void UserAssignmentInfo()
    {
        // inflate the layout of the popup window
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.user_allocation_infopopup, null);
        // get the btnSubmit view
        final SHCButton btnSubmit = popupView.findViewById(R.id.btn_understand);
        final AlertDialog alertDialog;

        // create the dialog
        alertDialog = new AlertDialog.Builder(this)
                .setView(popupView)
                .setCancelable(false)
                .create();

        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });

        // The window exists only after create(). Making its background transparent lets the
        // inflated layout draw its own shape without the default dialog frame.
        Window window = alertDialog.getWindow();

        window.setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
    }

    /**
     * Otto delivers events on the posting thread, so the work is moved to the UI thread. Two other
     * scale screens are closed before this one finishes.
     */
    @Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected bf800DeviceDisconnected)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ApplicationMgmt.closeBf800UserManagement();
                ApplicationMgmt.closebf800SelectedScaleSettings();
                finish();
            }
        });
    }

    /**
     * Builds the three unit rows in a fixed order, kg (code 1), lb (code 2) and st (code 4). Each
     * row's checked flag is set when currentUnit equals its code.
     */
    public ArrayList<ImperialUnit> getImperialUnitData()
    {
        final ArrayList<ImperialUnit> nameList = new ArrayList<>();
        ImperialUnit unit = new ImperialUnit();
        unit.setUnitName(getResources().getString(com.dalnenor.bleapi.R.string.ImperionUnit_kg));
        unit.setChecked((currentUnit == 1));
        unit.setUnit(1);
        nameList.add(unit);

        unit = new ImperialUnit();
        unit.setUnitName(getResources().getString(com.dalnenor.bleapi.R.string.ImperionUnit_lb));
        unit.setChecked((currentUnit == 2));
        unit.setUnit(2);
        nameList.add(unit);

        unit = new ImperialUnit();
        unit.setUnitName(getResources().getString(com.dalnenor.bleapi.R.string.ImperionUnit_st));
        unit.setChecked((currentUnit == 4));
        unit.setUnit(4);
        nameList.add(unit);


        return nameList;
    }

    /**
     * Get user allocations limit from resources
     *
     * @return list of the available user allocation limits
     */
    public ArrayList<UserAllocationLimit> getUserAllocationLimitData()
    {
        // The checked flags compare currentDetectionLimit with 1, 2 and 3. The stored limits come
        // from WeightThreshold.getValue() for the sensitive, normal and generous entries.
        final ArrayList<UserAllocationLimit> nameList = new ArrayList<>();
        UserAllocationLimit userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(com.dalnenor.bleapi.R.string.UserAllocationLimit_Sensitive));
        userAllocationLimit.setChecked((currentDetectionLimit == 1));
        userAllocationLimit.setLimit(WeightThreshold.UD_Sensitive.getValue());
        nameList.add(userAllocationLimit);


        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(com.dalnenor.bleapi.R.string.UserAllocationLimit_Normal));
        userAllocationLimit.setChecked((currentDetectionLimit == 2));
        userAllocationLimit.setLimit(WeightThreshold.UD_Normal.getValue());
        nameList.add(userAllocationLimit);

        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(com.dalnenor.bleapi.R.string.UserAllocationLimit_Permissive));
        userAllocationLimit.setChecked((currentDetectionLimit == 3));
        userAllocationLimit.setLimit(WeightThreshold.UD_Generous.getValue());
        nameList.add(userAllocationLimit);

        return nameList;
    }

    // move to device information Activity
    private void startDeviceInformation()
    {
        // Move to the Device Information screen
        log.debug(TAG + " startDeviceInformation : Move to Next screen ", ": DeviceInformation");
        Intent deviceinformation = new Intent(this, SBF70DeviceInformation.class);
        startActivity(deviceinformation);
    }

    // move to User settings Activity
    private void startUserSettings()
    {
        // Move to the User Settings screen
        log.debug(TAG + " startUserSettings : Move to Next screen ", " : UserSettings");
        // Passes on the received mode and user type unchanged, unlike btnNext, which sets its own
        // values.
        Intent userSettings = new Intent(this, SBF70UserSettings.class);
        userSettings.putExtra("mode", mode);
        userSettings.putExtra("selectedUserType", userType);
        userSettings.putExtra("From", from);
        startActivity(userSettings);
    }

    /**
     * Draws both the closed spinner and its dropdown with the same row layout, showing only the
     * unit name.
     */
    private class UnitListAdapter extends ArrayAdapter<ImperialUnit>
    {
        private ArrayList<ImperialUnit> data = null;
        private LayoutInflater inflater;

        public UnitListAdapter(Context context, int textViewResourceId, ArrayList<ImperialUnit> objects)
        {
            super(context, textViewResourceId, objects);
            data = objects;
            // getSystemService here is the enclosing activity's, so the inflater is tied to this
            // screen.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
        {
            return getView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Reads from the same list that was given to the ArrayAdapter, so positions match
            // getItemAtPosition in the selection listener.
            ImperialUnit unit = data.get(i);
            View view1 = view;
            // A recycled row is reused as it is, and only its text is replaced.
            if (view == null)
            {
                view1 = inflater.inflate(R.layout.spinner_dropdown_item, null);
            }
            SHCTextView lblUnitName = (SHCTextView) view1.findViewById(R.id.text1);
            lblUnitName.setText(unit.getUnitName());

            return view1;
        }
    }

    /**
     * Holds one unit row: the display text, the numeric unit code sent to the scale, and a checked
     * flag.
     */
    private class ImperialUnit
    {
        private String unitName;
        private boolean isChecked;
        private int unit;

        public String getUnitName()
        {
            return unitName;
        }

        public void setUnitName(String unitName)
        {
            this.unitName = unitName;
        }

        public boolean isChecked()
        {
            return isChecked;
        }

        public void setChecked(boolean checked)
        {
            isChecked = checked;
        }

        public int getUnit()
        {
            return unit;
        }

        public void setUnit(int unit)
        {
            this.unit = unit;
        }
    }

    /**
     * Mirrors UnitListAdapter for detection limit rows and shows each row's allocation label.
     */
    private class UserAllocationLimitListAdapter extends ArrayAdapter<UserAllocationLimit>
    {
        private ArrayList<UserAllocationLimit> data = null;
        private LayoutInflater inflater;

        public UserAllocationLimitListAdapter(Context context, int textViewResourceId, ArrayList<UserAllocationLimit> objects)
        {
            super(context, textViewResourceId, objects);
            data = objects;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
        {
            return getView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            UserAllocationLimit userAllocationLimit = data.get(i);
            View view1 = view;
            if (view == null)
            {
                view1 = inflater.inflate(R.layout.spinner_dropdown_item, null);
            }
            SHCTextView lblUnitName = (SHCTextView) view1.findViewById(R.id.text1);
            lblUnitName.setText(userAllocationLimit.getAllocationLimit());

            return view1;
        }
    }

    /**
     * Holds one detection limit row: its display label, its WeightThreshold value, and a checked
     * flag.
     */
    private class UserAllocationLimit
    {
        private String allocationLimit;
        private boolean isChecked;
        private int limit;

        public int getLimit()
        {
            return limit;
        }

        public void setLimit(int limit)
        {
            this.limit = limit;
        }

        public String getAllocationLimit()
        {
            return allocationLimit;
        }

        public void setAllocationLimit(String allocationLimit)
        {
            this.allocationLimit = allocationLimit;
        }

        public boolean isChecked()
        {
            return isChecked;
        }

        public void setChecked(boolean checked)
        {
            isChecked = checked;
        }
    }

    /**
     * The shared IS_NEW_TASK flag is set on every finish, including the one triggered by a
     * disconnect event.
     */
    @Override
    public void finish()
    {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Action event of next button
     */
    private void btnNext()
    {
        // The unit is sent and saved only when it differs from the stored configuration, so an
        // unchanged selection causes no BLE traffic. The shared configuration is updated before it
        // is saved, so the saved record holds the new unit.
        if (mBleApi != null && currentUnit != Constants.BF800DeviceConfiguration.getDeviceUnit())
        {
            mBleApi.setUnit(currentUnit);
            Constants.BF800DeviceConfiguration.setDeviceUnit(currentUnit);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
        }
        // Each threshold value is mapped to a pair of float arguments for the scale. Sensitive
        // sends 1.0 and 2.0, normal sends 2.0 and 22.0, and generous sends 4.0 and 22.0. A value
        // matching none of them sends nothing but is still stored and saved.
        if (mBleApi != null && currentDetectionLimit != Constants.BF800DeviceConfiguration.getUserDetectionLimits())
        {
            if (currentDetectionLimit == WeightThreshold.UD_Sensitive.getValue())
            {
                setReferDefinitionToWeightThreshold(1.0f, 2.0f);
            }
            else if (currentDetectionLimit == WeightThreshold.UD_Normal.getValue())
            {
                setReferDefinitionToWeightThreshold(2.0f, 22.0f);
            }
            else if (currentDetectionLimit == WeightThreshold.UD_Generous.getValue())
            {
                setReferDefinitionToWeightThreshold(4.0f, 22.0f);
            }
            Constants.BF800DeviceConfiguration.setUserDetectionLimits(currentDetectionLimit);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
        }

        // Navigation happens even when no BLE instance exists and nothing was sent.
        if (userType != null)
        {
            if (userType.equals("New_User"))
            {
                // check slots on device before moving to the user settings screen
                if ((Constants.BF800DeviceConfiguration.getUsersOnDevices().size() == 8))
                {
                    String message = getApplicationContext().getResources().getString(com.dalnenor.bleapi.R.string.Validations_NoMoreSlotsOnDevice);
                    showAlertDialog(message);
                }
                else
                {
                    // Move to the User Settings screen
                    log.debug(TAG + " btnNext() : Move to Next screen ", ": UserSettings");

                    // The new user flow always starts user settings with mode 1 and "New_User",
                    // whatever mode this screen was given.
                    Intent userSettingsmove = new Intent(this, SBF70UserSettings.class);
                    userSettingsmove.putExtra("mode", 1);
                    userSettingsmove.putExtra("selectedUserType", "New_User");
                    userSettingsmove.putExtra("From", from);
                    startActivity(userSettingsmove);
                }
            }
            else if (userType.equals("Existing_User"))
            {
                // Move to the user allocations screen
                log.debug(TAG + " btnNext() : Move to Next screen ", ": Existing_User");
                // Existing users go to the allocation screen with mode 0.
                Intent userSelectionlistmove = new Intent(this, SBF70UserAllocation.class);
                userSelectionlistmove.putExtra("mode", 0);
                userSelectionlistmove.putExtra("selectedUserType", "Existing_User");
                userSelectionlistmove.putExtra("From", from);
                startActivity(userSelectionlistmove);
            }
            else if (userType.equals("Existing_User_Setting"))
            {
                // Go back to the previous screen
                log.debug(TAG + " btnNext() : Move to Next screen ", ": Existing_User_Setting");
                // In settings mode the update is already sent and saved above, so returning is all
                // that is left.
                onBackPressed();
            }
        }
    }

    /**
     * Helper method to show alert dialog.
     *
     * @param message alert message
     */
    private void showAlertDialog(String message)
    {
        // Both button callbacks are empty, so the dialog only informs the user, and the user stays
        // on this screen.
        SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
        shcInformationDialog.showInformationSingleButtonDialog(this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), message, false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks()
        {
            @Override
            public void clickDialogButtonYes()
            {
            }

            @Override
            public void clickDialogButtonCancel()
            {
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Only delegates to the default behaviour, which btnNext and the toolbar back button both
        // use.
        super.onBackPressed();
    }

    /**
     * Takes doubles but sends floats. The callers pass float literals such as 2.0f, which come
     * back unchanged after the widening and narrowing.
     */
    private void setReferDefinitionToWeightThreshold(double limits, double thresholds)
    {
        mBleApi.setReferDefinitionToWeightThreshold((float)limits,(float) thresholds);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registration is paired with onPause, so disconnect events reach this screen only while
        // it is in the foreground.
        BleApi.registerForNotifications(this);
        // Recreates the helper if it was ever cleared, so btnNext always has one to save through.
        if (deviceDataHelper == null)
        {
            deviceDataHelper = new DeviceDataHelper(this);
        }
    }

    /**
     * [Unregister activity from EventBus]
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Must match the registration in onResume, otherwise the bus would keep a reference to a
        // paused activity.
        BleApi.unRegisterForNotifications(this);
    }

}
