/*
 * Shows the settings screen for a connected SBF72 scale: a list with the current user's entry on
 * the scale, three settings entries, and a button that removes the scale. On each resume it shows
 * a progress dialog and, 500 ms later, asks the BLE layer for the scale's user list. The
 * GetUserList event decodes each raw user record into DeviceClientDetails stored in
 * Constants.SBF72DeviceConfiguration, and updateDatalist narrows that to the entry whose user
 * index matches Constants.currentSBF72User. Deleting users runs as a queue in which each
 * UserDeleted event sends the next delete. Bus events are handed to the main thread with
 * runOnUiThread before they touch views or the shared fields.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.GetScaleWithBatteryLevel;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UserDeleted;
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main-thread state is spread across the static Constants and BleConstants fields and the fields
 * below. Both list adapters read userExists and currentListMode while they draw rows.
 */
public class SBF72SelectedScaleSettings extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SBF72SelectedScaleSettings.class.getSimpleName();
	/**
	 * Assigned in onCreate, so the catch blocks in showSearchingProgressDialog and onPause check
	 * it for null before logging.
	 */
	private Logger log = null;
	private BleApi mBleApi = null;
	private DeviceDataHelper deviceDataHelper = null;
	private SBF72UserListAdapter usersListAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private ListView lstUsersList = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Created with the thread that builds the activity. It carries only the 20-second progress
	 * timeout, which several handlers cancel with removeCallbacks.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-null only while a delete run is queued. onUserDeleted uses that as its signal to
	 * continue, and deleteNextUser sets it back to null when the queue runs out.
	 */
	private List<DeviceClientDetails> usersToDelete = null;
	private List<DeviceClientDetails> usersToAssign = null;
	/**
	 * Read from the "From" extra and passed on unchanged under the same key to every activity that
	 * receives it.
	 */
	private int from = 0;
	private Button btnCommonSbf72;
	TextView tvSave;
	
	private List<String> sectionList = null;

	private List<ListItem> unknowMeasurement = null;
	private List<ListItem> userSettings = null;
	private ArrayList<UserListItem> usersList = null;
	private ListAdapter userSettingsAdapter;
	/**
	 * NONE hides the row checkboxes and sends taps to navigation. EDIT_MODE shows the checkboxes
	 * and makes a tap toggle the user's check state.
	 */
	private int currentListMode = NONE;
	private TimerTask timerTask = null;
	private Timer timer = null;
	private static final int NONE = 0;
	private static final int EDIT_MODE = 1;
	private boolean allInfoReceived = false;
	/**
	 * Set true by SBF72UserListAdapter.getView when it draws the current user's row, and
	 * recomputed from isSelected after deletions. It blocks new-user creation and changes the
	 * assign message.
	 */
	private boolean userExists = false;	
	/**
	 * Recreated in every onResume, and its pending user-list read is removed in onPause.
	 */
	Handler userListHandler;
	/**
	 * The battery dialogs write a "shown already" flag here when the user taps OK.
	 */
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbf72_selected_scale_settings);
		scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);
		log = LoggerFactory.getLogger(SBF72SelectedScaleSettings.class);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so "From" stays 0 unless the caller set
			// it.
			from = extras.getInt("From");
		}
		deviceDataHelper = new DeviceDataHelper(this);		
		btnCommonSbf72 = (Button)findViewById(R.id.btnCommonSbf72);
		btnCommonSbf72.setOnClickListener(this);
		btnCommonSbf72.setText(getResources().getString(R.string.ExistUserDataList_lbl_RemoveScale));
		// Has to run before setAdapter, because it is what creates separatedListAdapter and
		// attaches both section adapters to it.
		prepareListItems();
		lstUsersList = (ListView)findViewById(R.id.UsersListView);
		lstUsersList.setAdapter(separatedListAdapter);		
		lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.d(TAG, "Selected Position: " + position);
				if (currentListMode == NONE) {
					// getItem returns [sectionIndex, rowItem] for a data row, an empty list for a
					// header row, and null past the end. Section 0 holds user rows and section 1
					// holds the settings rows.
					List<Object> data = separatedListAdapter.getItem(position);
					if (data.size() > 0) {
						int section = (Integer)data.get(0);
						if (section == 0)/*user section*/{
							UserListItem item = (UserListItem) data.get(1);
							// A row without device details starts user creation. Any other row
							// opens user management only when it belongs to the current SBF72
							// user.
							if (item.deviceClientDetails == null) {
								startUserCreationProcess();
							} else
							{
								if (Constants.currentSBF72User != null && Constants.currentSBF72User.getUserIndex() == item.deviceClientDetails.getUserIndex()) {
									Intent userSBF72Intent = new Intent(SBF72SelectedScaleSettings.this,SBF72UserManagementList.class);
									userSBF72Intent.putExtra("From", from);
									startActivity(userSBF72Intent);
								}

							}
						} else if (section == 1 || section == 2) {
							ListItem item = (ListItem) data.get(1);
							onListItemClicked(item.text);
						}
					}
				} else if (currentListMode == EDIT_MODE) {
					List<Object> data = separatedListAdapter.getItem(position);
					if (data.size() > 0) {
						int section = (Integer)data.get(0);
						if (section == 0) /*user section*/{
							UserListItem item = (UserListItem) data.get(1);
							if (item.deviceClientDetails != null) {
								// Flips the stored check flag, then notifies both the inner
								// adapter and the wrapping adapter so the checkbox is redrawn.
								item.deviceClientDetails.setChecked(!item.deviceClientDetails.isChecked());
								usersListAdapter.notifyDataSetChanged();
								separatedListAdapter.notifyDataSetChanged();
								Boolean userSelectedForAssign = false;
								DeviceClientDetails deviceClientDetailsSelected = null;
								for (UserListItem _item : usersList) {
									if (_item.deviceClientDetails != null) {
										if (_item.deviceClientDetails.isChecked()) {
											userSelectedForAssign = true;
											deviceClientDetailsSelected = _item.deviceClientDetails;
										}
									}
								}
								
								
							}
						}
					}
				}
			}
		});
		// getInstance throws when BLE is off or unsupported. mBleApi then stays null and no
		// progress dialog is shown, which is why the delayed read checks it for null.
		try {
			mBleApi = BleApi.getInstance(this);
			mBleApi.setScaleDataTransferMode(1);
			showSearchingProgressDialog();
		} catch (BleNotEnableException e) {
			log.error("Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error("Ble feature is not supported.", e);
			e.printStackTrace();
		}
		// Hides the info icon and the save label and clears the title, leaving a bare toolbar.
		displayToolbar();
		ApplicationMgmt.setSbf72SelectedScaleSettings(SBF72SelectedScaleSettings.this);
	}

	private void showSearchingProgressDialog() {
		// The dialog is built once and reused. Each call shows it again and posts a new 20000 ms
		// timeout that dismisses it if no user list arrives first.
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("");
				// Not cancelable, so it closes only through the timeout, a user-list response, a
				// disconnect or onPause.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.login_dialog_desc));
			}
			this.progressDialog.show();
			mHandler.postDelayed(this.hideProgressBarOnRequestTimeOut,20000);
		} catch (Exception e) {
			if (this.log != null)
				this.log.error(TAG + " showSearchingProgressDialog - error:" + e.getMessage(), e);
		}

	}


	/**
	 * Posted 500 ms after each resume to request the "SBF72" user list, and removed again in
	 * onPause.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if(mBleApi != null)
				mBleApi.readUserList("SBF72");
		}
	};
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView btn_Infor = (ImageView) toolbar.findViewById(R.id.ivInfo);
		btn_Infor.setVisibility(View.GONE);
		tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	/**
	 * Builds the two section headers, the three settings rows, and the adapters. The adapters are
	 * created only when null, so a later call reuses them.
	 */
	private void prepareListItems()
	{
		if (this.sectionList == null)
			this.sectionList = new ArrayList<String>();
		this.sectionList.clear();
		this.sectionList.add(getString(R.string.ExistUserDataList_lbl_user));
		this.sectionList.add(getString(R.string.title_Settings));
		// This new list is the one handed to SBF72UserListAdapter when that adapter is first
		// built, so the adapter's bluetoothData starts out as this same object.
		this.usersList = new ArrayList<UserListItem>();

		if (this.userSettings == null){
			this.userSettings = new ArrayList<ListItem>();
		}
		this.userSettings.clear();

		ListItem item = new ListItem();
		item.text = getString(R.string.Settings_lbl_UnitSelection);
		item.selected = false;
		this.userSettings.add(item);

		item = new ListItem();
		item.text = getString(R.string.Settings_BF800_lblUserDetectionLimits);
		item.selected = false;
		this.userSettings.add(item);
		
		item = new ListItem();
		item.text = getString(R.string.Settings_BF800_lblDeviceInfo);
		item.selected = false;
		this.userSettings.add(item);

		if (this.usersListAdapter == null)
			this.usersListAdapter = new SBF72UserListAdapter(this,R.layout.bf800_user_item_gender, this.usersList);
		if (this.separatedListAdapter == null) {
			this.separatedListAdapter = new SeparatedListAdapter(this);
		}
		if (this.userSettingsAdapter == null)
			this.userSettingsAdapter = new ListAdapter(this, R.layout.list_item_new, this.userSettings);
		// Header 0 gets the user adapter and header 1 gets the settings adapter.
		// SeparatedListAdapter.getView relies on this order when it casts section 0 to
		// SBF72UserListAdapter.
		int index = 0;
		for (String section : this.sectionList) {
			if (index == 0)
				this.separatedListAdapter.addSection(section, usersListAdapter);
			else if (index == 1)
				this.separatedListAdapter.addSection(section,
						userSettingsAdapter);
			index++;
		}
		this.userSettingsAdapter.notifyDataSetChanged();
	}
	/**
	 * Matches the tapped row by its displayed text against the same string resources used in
	 * prepareListItems, so a row whose text matches none of them does nothing.
	 */
	private void onListItemClicked(String text) {
		if (getResources().getString(R.string.Settings_lbl_UnitSelection).equals(text)){
			startUnitSelectionProcess();
		} else if (getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits).equals(text)){
			startUserAllocationProcess();
		}else if (getResources().getString(R.string.Settings_BF800_lblDeviceInfo).equals(text)){
			startDeviceInfoProcess();
		}
	}
	
	private void updateUsersList()
	{
		// Empties the adapter's backing list first, then rebuilds usersList.
		if (this.usersListAdapter != null)
		{
			if (this.usersListAdapter.bluetoothData != null)
				this.usersListAdapter.bluetoothData.clear();
		}
		if (this.usersList == null)
			this.usersList = new ArrayList<UserListItem>();
		this.usersList.clear();
		for (DeviceClientDetails item : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
			try {
				UserListItem listItem = new UserListItem();
				listItem.deviceClientDetails = item;
				listItem.name = item.getInitial();
				// Keeps only the device user whose index equals the current SBF72 user. If that
				// user is null, the lookup throws inside the try, each entry is skipped, and the
				// list ends up empty.
				if (Constants.currentSBF72User.getUserIndex() == item.getUserIndex()) {
					this.usersList.add(listItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	
	@Override
	public void onClick(View v) {
		// Dispatches on view id. Each case forwards to the same start or confirm method that the
		// list taps use.
		switch (v.getId()) {
		case R.id.btnDeleteUser:
			deleteButtonPressed();
			break;
		case R.id.btnAssign:
			assignUser();
			break;
		case R.id.txtUnit:
			startUnitSelectionProcess();
			break;
		case R.id.txtUserAllocationLimit:
			startUserAllocationProcess();
			break;
		case R.id.txtDeviceInfo:
			startDeviceInfoProcess();
			break;
		case R.id.layoutAddNewUser:
			startUserCreationProcess();
			break;		
		case R.id.btnCommonSbf72:
			// Skips the scale removal while the activity is already finishing. Any error from
			// removeDevice is only logged.
			if(!this.isFinishing())
			{
				try {
					mBleApi.removeDevice(SBF72SelectedScaleSettings.this, BluetoothLeApi.isSBF72Connected, "SBF72");

				} catch (Exception e) {
					log.error(TAG + " :  Error : " + e.getMessage());
				}
			}
			break;
		}
	}
	
	private void assignUser() {
		// For each checked device user, picks a message and possibly queues the user. userExists
		// gives a warning and nothing is queued. A UUID equal to the local one, or any UUID of
		// 1000000 or less, is queued for confirmation. A larger UUID gets the cloud-user notice.
		// Example: check a user with UUID 2000000 and then one matching the local UUID; the first
		// gets an OK alert, the second a yes/no dialog.
		usersToAssign = new ArrayList<DeviceClientDetails>();
		for (int i = 0; i < Constants.SBF72DeviceConfiguration.getUsersOnDevices().size(); i++) {
			DeviceClientDetails deviceObject = Constants.SBF72DeviceConfiguration.getUsersOnDevices().get(i);
			if (deviceObject.isChecked()) {
				// Looks up the stored UUID for Constants.USER_ID again on every checked user and
				// compares it with that user's UUID.
				int _uuid = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
				String message = "";
				if (userExists) {
					message = getResources().getString(R.string.BF800_Assignuser_Message_AlreadyUserExists);
				} else if (deviceObject.getUuid() == _uuid) {
					message = getResources().getString(R.string.BF800_Assignuser_Message_AssignConfirmation);
					// Only the branch whose UUID matches the local one, and only for non-guests,
					// marks the user offline. The branch for other low UUIDs marks the user
					// offline only for guests.
					if (!Constants.IS_GUEST) {
						deviceObject.setOfflineUser(true);
					}
					usersToAssign.add(deviceObject);
				} else if (deviceObject.getUuid() > 1000000L) {
					message = getResources().getString(R.string.BF800_Assignuser_Message_UUIDOfCloudUser);
				} else {
					message = getResources().getString(R.string.BF800_Assignuser_Message_AssignConfirmation);					
					if (Constants.IS_GUEST) {
						deviceObject.setOfflineUser(true);
					}
					usersToAssign.add(deviceObject);
				}

				// The dialog is chosen and shown inside the loop. Once any user has been queued,
				// every later checked user gets the yes/no dialog, and Yes always assigns queue
				// entry 0.
				if (usersToAssign.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(getString(R.string.BF800_Deleteuser_btn_YES),
								new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									assignExistingUser();
								}
					});
					builder.setNegativeButton(getString(R.string.BF800_Deleteuser_btn_NO),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.setTitle(getString(R.string.ScaleUserManagement_UserMapping));
					builder.setMessage(message);
					builder.create().show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(getString(R.string.Btn_Ok),	new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
								}
					});

					builder.setTitle(getString(R.string.Alert_Header));
					builder.setMessage(message);
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Always takes the first queued user and makes it the current SBF72 user before opening PIN
	 * entry, with its slot, gender, height, activity level, birth date and initials as stored.
	 */
	private void assignExistingUser() {
		Constants.currentSBF72User = usersToAssign.get(0);
		Intent userSettingsActivity = new Intent( SBF72SelectedScaleSettings.this, SBF72DeviceEnterPINExistingUserActivity.class);
		userSettingsActivity.putExtra("mode", 0);
		userSettingsActivity.putExtra("From", from);
		Bundle bundle = new Bundle();
		bundle.putInt("UserIndex",	Constants.currentSBF72User.getUserIndex());
		bundle.putInt("Gender",	Constants.currentSBF72User.getGender());
		bundle.putInt("Height", Constants.currentSBF72User.getHeight());
		bundle.putInt("ActivityLevel", Constants.currentSBF72User.getActivityLevel());
		bundle.putString("DateOfBirth", Constants.currentSBF72User.getDob());
		bundle.putString("UserInitial",Constants.currentSBF72User.getInitial());
		userSettingsActivity.putExtras(bundle);
		startActivity(userSettingsActivity);
	}
	
	

	/**
	 * Delete button click answer method.
	 */
	private void deleteButtonPressed() {
		// Collects every checked device user. The current user's entry gets the consent code
		// copied from Constants.currentSBF72User, because entries built in onGetUserList are not
		// given one.
		usersToDelete = new ArrayList<DeviceClientDetails>();
        for(DeviceClientDetails listUpdate : Constants.SBF72DeviceConfiguration.getUsersOnDevices())
        {
	         if (listUpdate.isChecked()) {
	        	if(listUpdate.getUserIndex() == Constants.currentSBF72User.getUserIndex())
	        	{
	        		listUpdate.setConsentCode(Constants.currentSBF72User.getConsentCode());
	        	}
	   		  usersToDelete.add(listUpdate);
	   		}
        }

		if (usersToDelete.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(getString(R.string.BF800_Deleteuser_btn_YES),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Sends only the first delete. Each UserDeleted event then calls
						// deleteNextUser again until the queue is empty.
						deleteNextUser();
					}
				});
			builder.setNegativeButton(getString(R.string.BF800_Deleteuser_btn_NO),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setTitle(getString(R.string.BF800_Deleteuser_Title));
			builder.setMessage(getString(R.string.BF800_Deleteuser_Message_WithoutMeasurement));
			builder.create().show();
		}
	}

	/**
	 * Takes the head off usersToDelete, sends its delete and decrements the stored user count by
	 * one; the scale's UserDeleted answer calls this again for the next. Once the queue is empty,
	 * it clears all checks, recomputes userExists, leaves edit mode, and re-reads the user list
	 * from the scale.
	 */
	private void deleteNextUser()
	{
		if (usersToDelete.size() > 0)
		{
			DeviceClientDetails user = usersToDelete.remove(0);
			mBleApi.deleteUser(user);
			// Lowers the stored user count as soon as the delete is sent, before the scale has
			// answered.
			Constants.SBF72DeviceConfiguration.setNoOfUsers(Constants.SBF72DeviceConfiguration.getNoOfUsers() - 1);
		} else {
			usersToDelete = null;
			for (DeviceClientDetails listUpdate : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
				listUpdate.setChecked(false);
			}
			// userExists becomes true at the first selected user and otherwise takes the last
			// user's false. An empty list leaves its old value. Example: [A not selected, B
			// selected] stops at B with true; [A, B both unselected] ends false.
			if (Constants.SBF72DeviceConfiguration.getUsersOnDevices().size() > 0) {
				for (DeviceClientDetails user : Constants.SBF72DeviceConfiguration.getUsersOnDevices()) {
					if (user.getIsSelected()) {
						userExists = true;
						break;
					} else {
						userExists = false;
					}
				}
			}
			currentListMode = NONE;
			// Redraws the list from the local data first, then shows the progress dialog and asks
			// the scale for a fresh user list, which is handled in onGetUserList.
			updateDatalist();
			if(mBleApi != null)
			{
				showSearchingProgressDialog();
				mBleApi.readUserList("SBF72");			
			}
		}
	}
	
	private void updateDatalist()
	{
		// Rebuilds usersList, then replaces the adapter's own list with a copy of its entries,
		// because onGetUserList can point usersList at a new object that the adapter does not
		// hold.
		updateUsersList();
		if (usersListAdapter.bluetoothData != null)
		{
			usersListAdapter.bluetoothData.clear();
			usersListAdapter.bluetoothData.addAll(usersList);
		}
		usersListAdapter.notifyDataSetChanged();
		// The wrapping adapter must be notified as well, since its row count and position mapping
		// are based on the inner adapter's count.
		separatedListAdapter.notifyDataSetChanged();

	}

	
	
    private void startUserCreationProcess(){     	
		Log.d(TAG, "User on device:" + Constants.SBF72DeviceConfiguration.getUsersOnDevices().size() + ", Uuid:" + Constants.currentSBF72User.getUuid() + ", isExists:" + userExists);
		Intent userSettingsActivity;
		// A current user with a UUID above 0 who already exists on the scale gets an alert. A
		// scale holding exactly 8 users gets the no-slots alert. Any other case opens
		// SBF72UserSettings in APP_USER mode.
		if(Constants.currentSBF72User.getUuid() > 0 && userExists)
		{			
			showAlertDialog(getApplicationContext().getResources().getString(R.string.Alert_AssignUser));
		}
    	else if(Constants.SBF72DeviceConfiguration.getUsersOnDevices().size() ==  8)
    	{
    		showAlertDialog(getApplicationContext().getResources().getString(R.string.Validations_NoMoreSlotsOnDevice));
    	}
       	else
    	{
    		userSettingsActivity = new Intent(this, SBF72UserSettings.class);
    		userSettingsActivity.putExtra("mode", SBF72UserSettings.APP_USER);
    		userSettingsActivity.putExtra("From", from);
       	    startActivity(userSettingsActivity);    	    
    	}
    }
    
    /**
     * Each of these three starters opens its screen without extras, not even "From".
     */
    private void startUnitSelectionProcess(){
    	Intent userSettingsActivity;
    	userSettingsActivity = new Intent(this, SBF72ImperialUnitSelectionList.class);    	
       	startActivity(userSettingsActivity);
    }
    
    private void startDeviceInfoProcess(){
    	Intent userSettingsActivity;
    	userSettingsActivity = new Intent(this, SBF72DeviceInformation.class);    	
       	startActivity(userSettingsActivity);
    }
    
    private void startUserAllocationProcess(){
    	Intent userSettingsActivity;
    	userSettingsActivity = new Intent(this, SBF72UserAllocationLimitList.class);    	
       	startActivity(userSettingsActivity);
    }
    
    
	@Subscribe
	public void onUserDeleted(UserDeleted userDeleted) {
		// The bus may deliver this event on any thread, so the next delete step runs on the main
		// thread. When no delete run is queued, the event is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (usersToDelete != null)
					deleteNextUser();
			}
		});
	}

    @Subscribe
    public void onDeviceDisconnected(SBF72DeviceDisconnected deviceDisconnected)
	{
		// Also called directly from onResume when the connection check returns null. Either way it
		// cancels the timeout, closes the dialog and finishes, and finish also clears the shared
		// flags.
		SBF72SelectedScaleSettings.this.runOnUiThread(new Runnable() {	
			@Override
			public void run() 
			{
				try
				{
					mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
				}catch(Exception e){}
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
 				SBF72SelectedScaleSettings.this.finish();
			}
		});
	}
    
    /**
     * Dismisses the progress dialog 20 s after it is shown, unless a response or onPause removes
     * this callback first.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
		public void run() {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};
	
	@Subscribe
	public void onGetScaleWithBatteryLevel(GetScaleWithBatteryLevel msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
			}
		});

	}
	
	@Subscribe
	public void onScaleBatteriesLow(ScaleBatteriesLow batteriesLow) {		
		// The flag is set before the dialog is posted, and it stays true until OK is tapped
		// because the dialog cannot be cancelled.
		Constants.isScaleBatteryDialogVisible = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SBF72SelectedScaleSettings.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setCancelable(false);
				builder.setMessage(R.string.Scale_Battery_Level_Low_Message);
				builder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,
									int arg1) {
								Constants.isScaleBatteryDialogVisible = false;
								if(scaleBatteriesSharedPreferences != null){
									SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
									// commit writes the flag synchronously on the main thread
									// before the dialog closes.
									editor.putBoolean("ScaleBattriesMsgShowAlready", true);
									editor.commit();
								}
								arg0.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}
	
	@Subscribe
	public void onScaleBatteriesEmpty(ScaleBatteriesEmpty batteriesEmpty) {
		// Works the same way as the low-battery handler, but with the very-low message. Both
		// handlers write the same preference key.
		Constants.isScaleBatteryDialogVisible = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SBF72SelectedScaleSettings.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setCancelable(false);
				builder.setMessage(R.string.Scale_Battery_Level_Very_Low_Message);
				builder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,
									int arg1) {
								Constants.isScaleBatteryDialogVisible = false;
								if(scaleBatteriesSharedPreferences != null){
									SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
									editor.putBoolean("ScaleBattriesMsgShowAlready", true);
									editor.commit();
								}
								arg0.dismiss();
							}
						});
				builder.create().show();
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
		// checkConnectionStatus returns the API when the scale is still usable, or null, which is
		// then treated like a disconnect.
		mBleApi = checkConnectionStatus(this, "SBF72", mBleApi);
		if(mBleApi == null)
		{
			onDeviceDisconnected(new SBF72DeviceDisconnected());
		}
		// Runs even after the disconnect path, so the delayed read runnable checks mBleApi for
		// null.
		showSearchingProgressDialog();
		userListHandler = new Handler();
		userListHandler.postDelayed(runnable, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the BLE timer and cancels the pending user-list read and the progress timeout, so
		// none of them fire while the screen is paused.
		try{
			if (mBleApi != null)
				mBleApi.stopTimer();
			if(userListHandler != null)
			{
				userListHandler.removeCallbacks(runnable);
			}
			mHandler.removeCallbacks(this.hideProgressBarOnRequestTimeOut);
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}catch(Exception e){
			if(log != null)
				log.error(TAG + " onPause - error:"+ e.getMessage(), e);
		}
		// Placed outside the try so it runs even when the cleanup above throws.
		BleApi.unRegisterForNotifications(this);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the all-info flag and disconnects the scale before leaving. finish clears the
		// same flag again.
		BleConstants.mIsAllInfoReceived = false;
		if(mBleApi != null){
			mBleApi.disconnectDevice();
		}
	}

	private void showAlertDialog(String message)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(R.string.Btn_Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();					
					}
				});
		builder.setTitle(getString(R.string.Alert_Header));
		builder.setMessage(message);
		builder.create().show();
    }

	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;
		BleConstants.mIsAllInfoReceived = false;
	}
	
	/**
	 * Holds one row's views. getView builds a new holder for every row and stores it as the view's
	 * tag.
	 */
	private class ViewHolder {
		public LinearLayout listItemContainer = null;
		public TextView txtUserName = null;
		public TextView txtUserDob = null;
		public CheckBox chkUserCheck = null;
		public ImageView imgGender = null;
		public ImageView imgUserArrow = null;		
	}
	
	/**
	 * Its getView takes an extra leading section argument, so it is an overload and not
	 * ArrayAdapter's override. SeparatedListAdapter calls it directly.
	 */
	private class SBF72UserListAdapter extends ArrayAdapter<UserListItem> {
		private LayoutInflater inflater = null;
		public ArrayList<UserListItem> bluetoothData;

		public SBF72UserListAdapter(Context context, int textViewResourceId,
				ArrayList<UserListItem> objects) {
			super(context, textViewResourceId, objects);
			// This is the same list object passed to super, so clearing or filling bluetoothData
			// changes the count that ArrayAdapter reports.
			bluetoothData = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int Listindex, final int position, View convertView, ViewGroup parent) {
			final DeviceClientDetails deviceItem = bluetoothData.get(position).deviceClientDetails;
			// Drawing has a side effect: when this row belongs to the current user and that user's
			// index is above 0, userExists is set true. It is never set false here.
			if (deviceItem != null) {
				if (Constants.currentSBF72User != null) {
					if (Constants.currentSBF72User.getUserIndex() > 0) {
						if (deviceItem.getUserIndex() == Constants.currentSBF72User.getUserIndex()) {
							userExists = true;
						}
					}
				}
			}
			ViewHolder holder = new ViewHolder();
			// Always inflates a new view and ignores convertView, so no state is carried over from
			// recycled rows.
			convertView = inflater.inflate(R.layout.bf800_user_item_gender, null);
			
			holder.txtUserName = (TextView) convertView.findViewById(R.id.userName);
			holder.txtUserDob = (TextView) convertView.findViewById(R.id.userDob);
			holder.chkUserCheck = (CheckBox) convertView.findViewById(R.id.chkUserCheck);
			holder.imgGender = (ImageView) convertView.findViewById(R.id.imgGender);
			holder.imgUserArrow = (ImageView) convertView.findViewById(R.id.imgUserArrow);
			holder.listItemContainer = (LinearLayout) convertView.findViewById(R.id.listItemContainer);
			convertView.setTag(holder);
			// A row without device details is returned as an empty layout.
			if (deviceItem == null)
				return convertView;
			holder.chkUserCheck.setChecked(deviceItem.isChecked());
 			// The listener is attached after setChecked, so setting the initial state does not
 			// write back. User toggles are stored on the DeviceClientDetails.
 			holder.chkUserCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					deviceItem.setChecked(isChecked);
					DeviceClientDetails deviceClientDetailsSelected = null;
					Boolean userSelectedForAssign = false;
					for (UserListItem item : bluetoothData) {
						if (item.deviceClientDetails != null) {
							if (item.deviceClientDetails.isChecked()) {
								deviceClientDetailsSelected = item.deviceClientDetails;
								userSelectedForAssign = true;
							}
						}
					}

				}

			});
			
			holder.imgGender.setVisibility(View.GONE);
			holder.txtUserName.setText(deviceItem.getInitial());
			// Parses the stored birth date with the same pattern onGetUserList writes and shows it
			// in Constants.DATE_FORMAT inside parentheses. If parsing fails, the raw string is
			// shown in parentheses instead.
			SimpleDateFormat formatDefaultDOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			Date dateDOB;
			if (deviceItem.getDob() != null && deviceItem.getDob().length() > 0) {
				try {
					dateDOB = formatDefaultDOB.parse(deviceItem.getDob());
					SimpleDateFormat format = new SimpleDateFormat(
					Constants.DATE_FORMAT, Locale.getDefault());
					String dob = format.format(dateDOB);
					holder.txtUserDob.setText("(" + dob + ")");
				} catch (Exception e) {
					holder.txtUserDob.setText("(" + deviceItem.getDob() + ")");
					e.printStackTrace();
				}
			} else {
				holder.txtUserDob.setText("");
			}			
			// The current user's row is drawn bold black with the selected gender icon, and other
			// rows gray with the unselected icon. Gender 1 picks the male icon, while
			// onGetUserList stores 1 when the scale's gender byte is anything other than 1.
			if (deviceItem.getUserIndex() == Constants.currentSBF72User.getUserIndex()) {
		    	holder.txtUserDob.setTextColor(getResources().getColor(android.R.color.black));
		    	holder.txtUserDob.setTypeface(null, Typeface.BOLD);
		    	holder.txtUserName.setTextColor(getResources().getColor(android.R.color.black));
		    	holder.txtUserName.setTypeface(null, Typeface.BOLD);
	    		holder.imgUserArrow.setVisibility(View.GONE);
	    		if(deviceItem.getGender() == 1) //male
	    		{
	    			holder.imgGender.setImageResource(R.drawable.male_selected);
		    	}
	    		else{	    			
			    	holder.imgGender.setImageResource(R.drawable.female_selected);
	    		}
	    	}
	    	else {
		    	holder.txtUserDob.setTextColor(getResources().getColor(android.R.color.darker_gray));
		    	holder.txtUserDob.setTypeface(null, Typeface.NORMAL);
		    	holder.txtUserName.setTextColor(getResources().getColor(android.R.color.darker_gray));
		    	holder.txtUserName.setTypeface(null, Typeface.NORMAL);
		    	holder.imgUserArrow.setVisibility(View.GONE);
		    	if(deviceItem.getGender() == 1) //male
		    	{		    		
		    		holder.imgGender.setImageResource(R.drawable.male_not_selected);
		    	}
	    		else{ 
			    	holder.imgGender.setImageResource(R.drawable.female_not_selected);
	    		}
	    	}
			// The gender icon was hidden above and is shown only when a birth date exists.
			if(deviceItem.getDob() != null && deviceItem.getDob().length() > 0)
			{
				holder.imgGender.setVisibility(View.VISIBLE);
			}
			// Checkboxes are shown only in EDIT_MODE and hidden in NONE.
			if(currentListMode == EDIT_MODE) {
				Log.d(TAG, "CheckBox visible");
				holder.chkUserCheck.setVisibility(View.VISIBLE);
			}
			else if(currentListMode == NONE) {
				holder.chkUserCheck.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	private class UserListItem {
		public String name;
		public DeviceClientDetails deviceClientDetails = null;
	}
	
	private class ListItem {
		public String text;
		public boolean selected;
		public int count;
	}
	
	/**
	 * Also called through a section-aware getView overload. Each row is inflated fresh and shows
	 * only the item's text.
	 */
	private class ListAdapter extends ArrayAdapter<ListItem> {
		private List<ListItem> data;
		private LayoutInflater inflater;
		
		public ListAdapter(Context context, int resource,
				List<ListItem> objects) {
			super(context, resource, objects);
			data = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int section, int position, View convertView,
				ViewGroup parent) {
			ListItem item = data.get(position);			
			View view = inflater.inflate(R.layout.list_item_new, null);
			TextView lblItemText = (TextView)view.findViewById(R.id.txtItemTextNew);
			lblItemText.setText(item.text);
			return view;
		}
	}
	
	/**
	 * Joins the section adapters into one flat list in which each section takes a header row plus
	 * its own rows. Example: with 1 user and 3 settings, the count is (1+1)+(3+1)=6. Position 0 is
	 * the user header, 1 the user row, 2 the settings header and 3–5 the settings rows.
	 */
	private class SeparatedListAdapter extends BaseAdapter {
		/**
		 * LinkedHashMap keeps insertion order, so the order of sections matches the order of
		 * header strings in headers. Reusing a header string would replace the map entry but add a
		 * second header.
		 */
		public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;
		
		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context,	R.layout.list_header);
		}
		
		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}
		
		@Override
		public List<Object> getItem(int position) {
			List<Object> data = new ArrayList<Object>();
			int section = 0;
			for (Object sectionn : this.sections.keySet()) {
				Adapter adapter = sections.get(sectionn);
				int size = adapter.getCount() + 1;
				if (position == 0){
					return data;
				} else if (position < size) {
					data.add(section);
					data.add(adapter.getItem(position - 1));
					return data;
				}
				position -= size;
				section++;
			}
			return null;
		}
		
		@Override
		public int getCount() {
			int total = 0;
			for (Adapter adapter : this.sections.values()){
				total += adapter.getCount() + 1;
			}
			return total;
		}
		
		@Override
		public int getViewTypeCount() {
			// One type is for headers, plus however many view types each section adapter declares.
			int total = 1;
			for (Adapter adapter: this.sections.values()){
				total += adapter.getViewTypeCount();
			}
			return total;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Headers return 0. Data rows return 1 plus the view-type counts of the earlier
			// sections plus the inner type, so types never overlap across sections.
			int type = 1;
			for (Object sectionn : this.sections.keySet()) {
				Adapter adapter = sections.get(sectionn);
				int size = adapter.getCount() + 1;
				if (position == 0){
					return TYPE_SECTION_HEADER;
				} else if (position < size){
					return type + adapter.getItemViewType(position - 1);
				}
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so the list does not report clicks on them.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int section = 0;
			for (Object sectionn : this.sections.keySet()) {
				Adapter adapter = sections.get(sectionn);
				int size = adapter.getCount() + 1;
				if (position == 0){
					// The header index equals the section index because addSection adds headers
					// and map entries in the same order.
					return headers.getView(section, convertView, parent);
				} else if (position < size) {
					if (section == 0) {
						return ((SBF72UserListAdapter) adapter).getView(section, position - 1, convertView, parent);
					} else {
						return ((ListAdapter) adapter).getView(section, position - 1, convertView, parent);
					}
				}
				position -= size;
				section++;
			}
			return null;
		}
		@Override
		public long getItemId(int position) {
			// The id is just the flat position. No stable ids are offered.
			return position;
		}
	}
	
	@Subscribe
	public void onGetUserList(GetUserList userList)
	{
		// Cancels the timeout and closes the progress dialog first, then rebuilds the device user
		// list only when the scale reports the user on the scale and marks it as an app user.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try
				{
					mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
				}catch(Exception ex){}
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(userList.isUserExitOnScale() && userList.isAppUser())
				{
					// Reconnects the service only when the current user has both a user index and
					// a consent code above 0.
					if (Constants.currentSBF72User != null && Constants.currentSBF72User.getUserIndex() > 0	&& Constants.currentSBF72User.getConsentCode() > 0) {
						mBleApi.reconnectService(Constants.currentSBF72User.getUserIndex(),	Constants.currentSBF72User.getConsentCode());
					}
					log.debug(TAG + "SBF72 readUserList response User on scale : " + userList.getUserArrayList().size());
					// A new usersList object no longer shares storage with the adapter's list.
					// updateDatalist copies between them for this reason.
					SBF72SelectedScaleSettings.this.usersList = new ArrayList<UserListItem>();
					Constants.SBF72DeviceConfiguration.setUserOnDevice(userList.getUserArrayList().size());
					List<DeviceClientDetails> usersOnDevice = new ArrayList<>();
					// The empty list is stored before decoding, so a response with zero records
					// leaves an empty device list in Constants.
					Constants.SBF72DeviceConfiguration.setUsersOnDevices(usersOnDevice);
					if (userList.getUserArrayList().size() > 0) {
						ArrayList<byte[]> userArrayList = new ArrayList<byte[]>();
						userArrayList.addAll(userList.getUserArrayList());
						for (byte[] user : userArrayList) {
							boolean exists = false;
							// Starts from the current time, and only year, month and day are
							// replaced below, so the stored birth date keeps today's time of day.
							Calendar calendar = Calendar.getInstance();
							// Byte offsets read here: 1 index, 2–4 initials, 5–6 year in
							// low-then-high order, 7 month from 1, 8 day, 9 height, 10 gender, 11
							// activity level. Each is masked with 0xff to be read as unsigned.
							int userIndex = user[1] & 0xff;
							for (int i = 0; i < SBF72SelectedScaleSettings.this.usersList.size(); i++){
								if(SBF72SelectedScaleSettings.this.usersList.get(i).deviceClientDetails.getUserIndex() ==  userIndex)
								{
									exists = true;
									break;
								}
							}
							if(exists)
								continue;
							// Example: user[5]=0xC1 and user[6]=0x07 give (0x07<<8)+0xC1 = 1985. A
							// month byte of 3 becomes Calendar.MONTH 2, because Calendar months
							// start at 0.
							int year = ((user[6] << 8) & 0xff00) + (user[5] & 0xff);
							calendar.set(calendar.YEAR, year);
							int month = user[7] & 0xff;
							calendar.set(calendar.MONTH, month-1);
							int day = user[8] & 0xff;
							calendar.set(calendar.DAY_OF_MONTH, day);
							Date date = calendar.getTime();

							// A scale byte of 1 is stored as gender 2, and any other value as 1.
							int gender = (user[10]  & 0xff) == 1 ? 2 : 1;
							int activityLevel = user[11]& 0xff;;
							int height = user[9]& 0xff;
							String initial = "";
							// Three 0xFF bytes, which read as -1 in a signed byte, mean no
							// initials. Otherwise the three bytes are decoded with the platform's
							// default charset.
							if( user[2] == -1 && user[3] == -1 && user[4] == -1)
							{
								initial = "";
							}
							else
							{
								byte[] ascii = new byte[] { user[2], user[3], user[4] };
								initial = new String(ascii);
							}
							UserListItem item = new UserListItem();
							item.deviceClientDetails = new DeviceClientDetails();
							// The user id is set to the scale slot index, the same value as the
							// user index.
							item.deviceClientDetails.setUserId(userIndex);
							item.deviceClientDetails.setUserIndex(userIndex); 
							// Written in the pattern that SBF72UserListAdapter.getView parses back
							// for display.
							SimpleDateFormat formatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());						
							item.deviceClientDetails.setDob(formatDefault.format(date));
							item.deviceClientDetails.setGender(gender);
							item.deviceClientDetails.setActivityLevel(activityLevel);
							item.deviceClientDetails.setHeight(height);
							item.deviceClientDetails.setInitial(initial);
							usersOnDevice.add(item.deviceClientDetails);
						}
						Constants.SBF72DeviceConfiguration.setUsersOnDevices(usersOnDevice);
						// Rows are redrawn only when at least one record arrived.
						updateDatalist();
					}
				}
				
				else{
					log.error(TAG + " onGetUserList : User not on scale UserIndex : " + Constants.currentSBF72User.getUserIndex());
				}
			}
		});
	}
		
}
