/*
 * Shows the settings screen for one connected scale: a user section with the app's own user as
 * read from the scale, a settings section with unit selection, user detection limits and device
 * info, and a button that removes the scale. On each resume it shows a progress dialog and, 500 ms
 * later, asks the scale for its user list. The GetUserList event either parses the raw user
 * records into Constants.SBF73DeviceConfiguration and refreshes the list, or offers to recreate
 * the user. Deleting runs one user at a time, each UserDeleted event starting the next. State is
 * shared through static Constants and BleConstants fields, and through @Subscribe handlers that
 * switch to the UI thread before touching views.
 */
package com.cydezo.healthcoach.scale.sbf73;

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
import android.text.TextUtils;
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

import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.GetScaleWithBatteryLevel;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UserDeleted;
import com.dalnenor.bleapi.events.UserUpdated;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for the screen and its own click listener; onCreate wires only the remove-scale button
 * to it, and the other ids in onClick are routed the same way if those views are set up.
 */
@SuppressWarnings("unused")
public class SBF73SelectedScaleSettings extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SBF73SelectedScaleSettings.class.getSimpleName();
    /**
     * Stays null until initVariable runs, which is why several catch blocks check it before
     * logging.
     */
    private Logger log = null;
    /**
     * NONE and EDIT_MODE are the two values of currentListMode: in NONE a row click navigates and
     * checkboxes are hidden; in EDIT_MODE a user row click toggles its checked flag and getView
     * shows the checkbox.
     */
    private static final int NONE = 0;
    private static final int EDIT_MODE = 1;
	/**
	 * Null when BleApi.getInstance throws in onCreate; onResume replaces it with the result of
	 * checkConnectionStatus and closes the screen when that is null.
	 */
	private BleApi mBleApi = null;
	/**
	 * Main-thread handler that carries hideProgressBarOnRequestTimeOut, so the timeout and its
	 * removal happen on the UI thread.
	 */
	private Handler mHandler;
	private DeviceDataHelper deviceDataHelper = null;
	private AlertDialog alertDialog;
	private SBF73UserListAdapter usersListAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private ListAdapter userSettingsAdapter;
	private ListView lstUsersList = null;
	private ProgressDialog progressDialog = null;
	private Button btnCommonSbf73;
	/**
	 * Queue consumed by deleteNextUser; it is non-null only while a delete batch runs, and
	 * onUserDeleted uses that to ignore unrelated events.
	 */
	private List<DeviceClientDetails> usersToDelete = null;
	/**
	 * Rebuilt on every assignUser call; assignExistingUser always takes the entry at index 0.
	 */
	private List<DeviceClientDetails> usersToAssign = null;
	/**
	 * Value of the "From" extra, passed on to every screen started from here; the recreate flow
	 * resets it to 0.
	 */
	private int from = 0;
	private List<String> sectionList = null;
    TextView tvSave;
	/**
	 * Main-thread handler that posts `runnable` (the user list read) 500 ms after onResume.
	 */
	Handler userListHandler;
	private List<ListItem> unknowMeasurement = null;
	private List<ListItem> userSettings = null;
	/**
	 * Rows of the user section; updateUsersList keeps only the row of Constants.currentSBF73User.
	 */
	private ArrayList<UserListItem> usersList = null;
	private int currentListMode = NONE;
	private TimerTask timerTask = null;
	private Timer timer = null;
	private boolean allInfoReceived = false;
	/**
	 * Set true by the user row renderer when a row matches the current user's index and recomputed
	 * after deletes; startUserCreationProcess and assignUser read it to refuse new users.
	 */
	private boolean userExists = false;
    /**
     * Private preferences file that records when the user has acknowledged a battery dialog.
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;

	/**
	 * Rebuilds the logger, both handlers and the preferences; onPause has already removed the
	 * pending callbacks from the old handlers, so replacing them drops nothing queued.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		initVariable("onRestart");
	}

	/**
	 * Must run before anything posts to mHandler or userListHandler or logs through log, which is
	 * why onCreate calls it right after setContentView.
	 */
	private void initVariable(String strCalledFrom) {
		log = LoggerFactory.getLogger(SBF73SelectedScaleSettings.class);
		mHandler = new Handler(getMainLooper());
		userListHandler = new Handler(getMainLooper());
        scaleBatteriesSharedPreferences = this.getSharedPreferences("ScaleBatteriesPreferences", MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_selected_scale_settings);
        initVariable("onCreate");
		// Without extras the "From" value stays 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			from = extras.getInt("From");
		}

		deviceDataHelper = new DeviceDataHelper(this);
		btnCommonSbf73 = (Button) findViewById(R.id.btnCommonSbf72);
        btnCommonSbf73.setOnClickListener(this);
        btnCommonSbf73.setText(getResources().getString(R.string.ExistUserDataList_lbl_RemoveScale));
		// Must come before setAdapter, because prepareListItems is what creates
		// separatedListAdapter; otherwise the ListView would get a null adapter.
		prepareListItems();

		lstUsersList = (ListView) findViewById(R.id.UsersListView);
		lstUsersList.setAdapter(separatedListAdapter);
		// separatedListAdapter.getItem returns [section number, item]; a header position yields an
		// empty list and falls through both size checks, so header taps do nothing.
		lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Log.d(TAG, "Selected Position: " + position);
				UserListItem userListItem = null;
				ListItem gListItem = null;
				List<Object> itemsGroup = null;
				// In normal mode a user row without details starts user creation, the current
				// user's row opens the user management list and other users' rows do nothing;
				// setting rows are dispatched by their text.
				if (currentListMode == NONE) {
					itemsGroup = separatedListAdapter.getItem(position);
					if (itemsGroup.size() > 0) {
						int section = (Integer) itemsGroup.get(0);
						if (section == 0) {
							userListItem = (UserListItem) itemsGroup.get(1);
							if (userListItem.deviceClientDetails == null) {
								startUserCreationProcess();
							} else if (Constants.currentSBF73User != null && Constants.currentSBF73User.getUserIndex() == userListItem.deviceClientDetails
									.getUserIndex()) {
								Intent intentUserList = new Intent(SBF73SelectedScaleSettings.this, SBF73UserManagementList.class);
                                intentUserList.putExtra("From", from);
								startActivity(intentUserList);
							}
						} else if (section == 1 || section == 2) {
							gListItem = (ListItem) itemsGroup.get(1);
							onListItemClicked(gListItem.text);
						}
					}
				} else if (currentListMode == EDIT_MODE)
					// Handle edit mode
				{
					// The toggled DeviceClientDetails is the same object held in
					// Constants.SBF73DeviceConfiguration.getUsersOnDevices(), because
					// updateUsersList wraps those entries, so deleteButtonPressed and assignUser
					// see the new checked state.
					itemsGroup = separatedListAdapter.getItem(position);
					if (itemsGroup.size() > 0) {
						int section = (Integer) itemsGroup.get(0);
						if (section == 0) {
							userListItem = (UserListItem) itemsGroup.get(1);
							if (userListItem.deviceClientDetails != null) {
								userListItem.deviceClientDetails.setChecked(!userListItem.deviceClientDetails.isChecked());
								// Both adapters are notified because the separated adapter derives
								// its positions from the user adapter's count.
								usersListAdapter.notifyDataSetChanged();
								separatedListAdapter.notifyDataSetChanged();
								for (UserListItem ul : usersList) {
									DeviceClientDetails dcd = ul.deviceClientDetails;
									if (dcd != null) {
										if (dcd.isChecked()) {

										}
									}
								}
							}
						}
					}
				}
			}
		});
		// If Bluetooth is off or unsupported the exception is only logged and mBleApi stays null;
		// the later null checks in runnable, deleteNextUser and onBackPressed cover that, and
		// onResume tries again.
		try {
			mBleApi = BleApi.getInstance(this);
			mBleApi.setScaleDataTransferMode(1);
		} catch (BleNotEnableException e) {
			log.error("Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error("Ble feature is not supported.", e);
			e.printStackTrace();
		}

		displayToolbar();
		// Stores this instance in ApplicationMgmt so code outside this activity can reach it.
		ApplicationMgmt.setSbf73SelectedScaleSettings(SBF73SelectedScaleSettings.this);
	}

	/**
	 * Reuses one dialog instance and makes it impossible to dismiss by back or outside taps. Each
	 * call posts another 20000 ms (20 s) timeout; removeCallbacks later clears every pending copy
	 * at once. Any failure is only logged, and only when the logger exists.
	 */
	private void showSearchingProgressDialog() {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle("");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
			progressDialog.show();
			mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 20000L);
		} catch (Exception e) {
			if (log != null) {
				log.error(TAG + " showSearchingProgressDialog - error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Shows the toolbar with an empty title and hides its info icon and save label.
	 */
	private void displayToolbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView infoImg = (ImageView) toolbar.findViewById(R.id.ivInfo);
		infoImg.setVisibility(View.GONE);
		tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	/**
	 * Builds the two section titles, the three settings rows and the adapters, creating each
	 * adapter only when it is still null. The first title gets the users adapter (section 0) and
	 * the second the settings adapter (section 1); those are the section numbers the click handler
	 * and SeparatedListAdapter.getView switch on.
	 */
	private void prepareListItems() {
		ListItem listItem;
		if (sectionList == null) {
			sectionList = new ArrayList<String>();
		}
		sectionList.clear();
		sectionList.add(getString(R.string.ExistUserDataList_lbl_user));
		sectionList.add(getString(R.string.title_Settings));

		// This new list becomes the users adapter's backing list, so right after onCreate
		// usersList and usersListAdapter.bluetoothData refer to the same list.
		usersList = new ArrayList<UserListItem>();

		if (userSettings == null) {
			userSettings = new ArrayList<ListItem>();
		}
		userSettings.clear();
		listItem = new ListItem();
		listItem.text = getString(R.string.Settings_lbl_UnitSelection);
		listItem.selected = false;
		userSettings.add(listItem);

		listItem = new ListItem();
		listItem.text = getString(R.string.Settings_BF800_lblUserDetectionLimits);
		listItem.selected = false;
		userSettings.add(listItem);

		listItem = new ListItem();
		listItem.text = getString(R.string.Settings_BF800_lblDeviceInfo);
		listItem.selected = false;
		userSettings.add(listItem);

		if( usersListAdapter == null ) {
			usersListAdapter = new SBF73UserListAdapter(this, R.layout.bf800_user_item_gender, usersList);
        }

		if( separatedListAdapter == null )
        {
			separatedListAdapter = new SeparatedListAdapter(this);
        }

		if( userSettingsAdapter == null )
        {
            userSettingsAdapter = new ListAdapter(this, R.layout.list_item_new, userSettings );
        }

		int count = 0;
		for (String header : sectionList) {
			if (count == 0) {
				separatedListAdapter.addSection(header, usersListAdapter);
			} else if (count == 1) {
				separatedListAdapter.addSection(header, userSettingsAdapter);
			}
			count++;
		}
		userSettingsAdapter.notifyDataSetChanged();
	}

	/**
	 * Compares the tapped row text against the same string resources prepareListItems used to
	 * build the rows, so labels and actions stay in step; any other text does nothing.
	 */
	private void onListItemClicked(String text) {

		if (getResources().getString(R.string.Settings_lbl_UnitSelection).equals(text)) {
			startUnitSelectionProcess();
		} else if (getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits).equals(text)) {
			startUserAllocationProcess();
		} else if (getResources().getString(R.string.Settings_BF800_lblDeviceInfo).equals(text)) {
			startDeviceInfoProcess();
		}

	}

	/**
	 * Rebuilds usersList from the users stored in Constants.SBF73DeviceConfiguration, keeping only
	 * the entry whose user index equals Constants.currentSBF73User's. Example: scale users with
	 * indexes 1, 2, 3 and current index 2 give a single row. The adapter's list is cleared first;
	 * updateDatalist copies the result into it.
	 */
	private void updateUsersList() {

		if (usersListAdapter != null ) {
			if( usersListAdapter.bluetoothData != null ) {
				usersListAdapter.bluetoothData.clear();
			}
		}
		if (this.usersList == null) {
			this.usersList = new ArrayList<UserListItem>();
		}
		this.usersList.clear();
		List<DeviceClientDetails> userListFromScale = Constants.SBF73DeviceConfiguration.getUsersOnDevices();
		UserListItem userListItem = null;
		for (DeviceClientDetails deviceClientDetails : userListFromScale) {
			try {
				userListItem = new UserListItem();
				userListItem.deviceClientDetails = deviceClientDetails;
				userListItem.name = deviceClientDetails.getInitial();
				if (Constants.currentSBF73User.getUserIndex() == deviceClientDetails.getUserIndex()) {
					this.usersList.add(userListItem);
				}
			} catch (Exception ex) {
				log.error("updateUsersList - error:" + ex.getMessage() + ", " + ex.getCause());
			}
		}

	}

	/**
	 * Handles a user change reported by the scale; the work is posted to the UI thread because it
	 * edits adapter data. Events without a DOB are logged and ignored. Constants.currentSBF73User
	 * is updated in place with the event's DOB, gender and initials and then placed in the user
	 * rows.
	 */
	@Subscribe
	public void onUserUpdated(final UserUpdated userUpdated) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					if (userUpdated != null && !TextUtils.isEmpty(userUpdated.getScaleUserDOB())) {
						log.info("onUserUpdated - do refresh - usersList:" + (usersList != null ? usersList.size() : " is null")
								+ ", usersListAdapter.bluetoothData:"
								+ (usersListAdapter.bluetoothData != null ? usersListAdapter.bluetoothData.size() : " is null"));
						boolean needRefresh = false;
						if (usersList != null && usersList.size() > 0) {
							// The test does not depend on i, so when it holds, row 0 is updated
							// and the loop stops; updateUsersList keeps only the current user, so
							// row 0 is that user.
							for (int i = 0; i < usersList.size(); i++) {
								if (Constants.currentSBF73User.getUserIndex() == userUpdated.getScaleUserIndex()) {
									DeviceClientDetails dcd = Constants.currentSBF73User;
									dcd.setDob(userUpdated.getScaleUserDOB());
									dcd.setGender(userUpdated.getScaleUserGender());
									dcd.setInitial(userUpdated.getScaleUserInitial());
									usersList.get(i).deviceClientDetails = dcd;
									usersList.get(i).name = userUpdated.getScaleUserInitial();
									needRefresh = true;
									log.info("onUserUpdated on usersList - temporary updated DOB, Gender, Initial");
									break;
								}
							}
						}
						if (usersListAdapter.bluetoothData != null && usersListAdapter.bluetoothData.size() > 0) {
							for (int i = 0; i < usersListAdapter.bluetoothData.size(); i++) {
								if (Constants.currentSBF73User.getUserIndex() == userUpdated.getScaleUserIndex()) {
									DeviceClientDetails dcd = Constants.currentSBF73User;
									dcd.setDob(userUpdated.getScaleUserDOB());
									dcd.setGender(userUpdated.getScaleUserGender());
									dcd.setInitial(userUpdated.getScaleUserInitial());
									usersListAdapter.bluetoothData.get(i).deviceClientDetails = dcd;
									usersListAdapter.bluetoothData.get(i).name = userUpdated.getScaleUserInitial();
									needRefresh = true;
									log.info("onUserUpdated on usersListAdapter.bluetoothData - temporary updated DOB, Gender, Initial");
									break;
								}
							}
						}
						// The users adapter and the separated adapter are both notified so the
						// ListView redraws the changed row.
						if (needRefresh) {
							usersListAdapter.notifyDataSetChanged();
							usersListAdapter.notifyDataSetInvalidated();
							separatedListAdapter.notifyDataSetChanged();
							log.info("onUserUpdated usersListAdapter refreshed");
						}
					} else {
						log.info("onUserUpdated - userUpdated is not valid");
					}
				} catch (Exception e) {
					log.error("onUserUpdated - error:" + e.getMessage() + ", " + e.getCause());
				}
			}
		});
	}

	@Override public void onClick(View v) {

		// Routes clicks by view id; the remove-scale button is the one wired in onCreate.
		switch (v.getId()) {
            case R.id.layoutAddNewUser:
                startUserCreationProcess();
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
            case R.id.btnDeleteUser:
                deleteButtonPressed();
                break;
            case R.id.btnCommonSbf72:
                try {
                    // Skips removal once the activity is finishing; the current SBF73 connection
                    // flag is passed along to removeDevice.
                    if(!isFinishing()) {
                        mBleApi.removeDevice(this, BluetoothLeApi.isSBF73Connected, "SBF73");
                    }
                }
                catch (Exception ex){
                    log.error(TAG + " :  Error : "+ ex.getMessage());
                }
                break;

            default:
                break;
        }
    }

	/**
	 * For every checked scale user, picks a message and decides whether to queue the user for
	 * assignment, then shows a dialog for that user. Confirming with Yes continues in
	 * assignExistingUser with the first queued user.
	 */
	private void assignUser() {
		usersToAssign = new ArrayList<DeviceClientDetails>();
		for (int i = 0; i < Constants.SBF73DeviceConfiguration.getUsersOnDevices().size(); i++) {
			DeviceClientDetails user = Constants.SBF73DeviceConfiguration.getUsersOnDevices().get(i);
			if (user.isChecked()) {
				String msg = "";
				int uuId = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
				// If userExists, only the already-exists message is shown and nothing is queued.
				// Otherwise a uuid equal to the stored one for Constants.USER_ID is queued (marked
				// offline unless guest), a uuid above 1000000 gets the cloud-user message without
				// queuing, and any other uuid is queued (marked offline only for a guest).
				if (userExists) {
					msg = getResources().getString(R.string.BF800_Assignuser_Message_AlreadyUserExists);
				} else {
					if (user.getUuid() == uuId) {
						msg = getResources().getString(R.string.BF800_Assignuser_Message_AssignConfirmation);
						if (!Constants.IS_GUEST)
							user.setOfflineUser(true);

						usersToAssign.add(user);
					} else if (user.getUuid() > 1000000L) {
						msg = getResources().getString(R.string.BF800_Assignuser_Message_UUIDOfCloudUser);
					} else {
						msg = getResources().getString(R.string.BF800_Assignuser_Message_AssignConfirmation);
						if (Constants.IS_GUEST) {
							user.setOfflineUser(true);
                        }
						usersToAssign.add(user);
					}
				}
				// With at least one queued user the dialog offers Yes and No; with none it is a
				// plain alert with OK.
				if (usersToAssign.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SBF73SelectedScaleSettings.this);
					builder.setPositiveButton(getString(R.string.BF800_Deleteuser_btn_YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							assignExistingUser();
                        }
					});
					builder.setNegativeButton(getString(R.string.BF800_Deleteuser_btn_NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                        }
					});
					builder.setTitle(getString(R.string.ScaleUserManagement_UserMapping));
					builder.setMessage(msg);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SBF73SelectedScaleSettings.this);
					builder.setPositiveButton(getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                        }
					});
					builder.setTitle(getString(R.string.Alert_Header));
					builder.setMessage(msg);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		}
	}

	/**
	 * Makes the first queued user current and starts the PIN screen in mode 0, passing the user's
	 * index, gender, height, activity level, DOB and initials. The assignUser dialog is only
	 * offered when usersToAssign is non-empty, so index 0 exists here.
	 */
	private void assignExistingUser() {
        Constants.currentSBF73User = usersToAssign.get(0);
        Intent intentUserSettings = new Intent(this, SBF73DeviceEnterPINExistingUserActivity.class);
		intentUserSettings.putExtra("mode", 0);
		intentUserSettings.putExtra("From", from);
		Bundle bundle = new Bundle();
		bundle.putInt("UserIndex", Constants.currentSBF73User.getUserIndex());
		// DeviceClientDetails gender 2 is sent as 2 and anything else as 1.
		bundle.putInt("Gender", Constants.currentSBF73User.getGender() == 2 ? 2 : 1);
		bundle.putInt("Height", Constants.currentSBF73User.getHeight());
		bundle.putInt("ActivityLevel", Constants.currentSBF73User.getActivityLevel());
		bundle.putString("DateOfBirth", Constants.currentSBF73User.getDob());
		bundle.putString("UserInitial", Constants.currentSBF73User.getInitial());
		intentUserSettings.putExtras(bundle);
		startActivity(intentUserSettings);
	}


	/**
	 * Collects the checked scale users into usersToDelete and asks for confirmation; nothing is
	 * shown when no user is checked. Yes starts the delete chain in deleteNextUser.
	 */
	private void deleteButtonPressed() {
		usersToDelete = new ArrayList<DeviceClientDetails>();
		for (DeviceClientDetails user : Constants.SBF73DeviceConfiguration.getUsersOnDevices()) {
			if (user.isChecked()) {
				// The current user's entry gets the consent code held by
				// Constants.currentSBF73User before it is queued.
				if (user.getUserIndex() == Constants.currentSBF73User.getUserIndex()) {
					user.setConsentCode(Constants.currentSBF73User.getConsentCode());
                }
				usersToDelete.add(user);
			}
		}

		if (usersToDelete.size() > 0) {
			String strDeleteMessage = getString(R.string.BF800_Deleteuser_Message_WithoutMeasurement);

			AlertDialog.Builder builder = new AlertDialog.Builder(SBF73SelectedScaleSettings.this);
			builder.setPositiveButton(getString(R.string.BF800_Deleteuser_btn_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteNextUser();
                }
			});
			builder.setNegativeButton(getString(R.string.BF800_Deleteuser_btn_NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
                }
			});
			builder.setTitle(getString(R.string.BF800_Deleteuser_Title));
			builder.setMessage(strDeleteMessage);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Deletes the first queued user, decrements the user count and dequeues it; the scale's
	 * UserDeleted answer continues with the next. When the queue is empty, selections are reset,
	 * userExists is recomputed and the list is read again from the scale.
	 */
	private void deleteNextUser() {
		if (usersToDelete.size() > 0) {
			DeviceClientDetails user = usersToDelete.get(0);
			mBleApi.deleteUser(user);
			// The stored user count is lowered as soon as the request is sent, without waiting for
			// the scale's UserDeleted answer.
			Constants.SBF73DeviceConfiguration.setNoOfUsers(Constants.SBF73DeviceConfiguration.getNoOfUsers() - 1);
			usersToDelete.remove(0);
		} else {
			// Setting the queue to null ends the batch, so later UserDeleted events no longer call
			// back into this method.
			usersToDelete = null;
			for (DeviceClientDetails user : Constants.SBF73DeviceConfiguration.getUsersOnDevices()) {
				user.setChecked(false);
			}
			// userExists becomes true if any remaining user is selected and false otherwise; with
			// no users left it keeps its previous value.
			if (Constants.SBF73DeviceConfiguration.getUsersOnDevices().size() > 0) {
				for (DeviceClientDetails user : Constants.SBF73DeviceConfiguration.getUsersOnDevices()) {
					if (user.getIsSelected()) {
						userExists = true;
						break;
					} else {
						userExists = false;
					}
				}
			}
			// Leaves edit mode so rows lose their checkboxes, then shows the progress dialog and
			// reads the list again; onGetUserList takes over from there.
			currentListMode = NONE;
			updateDatalist();
			if (mBleApi != null) {
				showSearchingProgressDialog();
				mBleApi.readUserList("SBF73");
			}

		}
	}

	/**
	 * Rebuilds usersList, copies it into the users adapter's backing list and notifies both
	 * adapters so the section offsets are recomputed.
	 */
	private void updateDatalist() {

		updateUsersList();
		if (usersListAdapter.bluetoothData != null) {
			usersListAdapter.bluetoothData.clear();
			usersListAdapter.bluetoothData.addAll(this.usersList);
			}
		usersListAdapter.notifyDataSetChanged();
		separatedListAdapter.notifyDataSetChanged();
	}

	/**
	 * Refuses to create a user when the current user has a positive uuid and userExists is set, or
	 * when the scale already holds exactly 8 users; otherwise opens SBF73UserSettings in APP_USER
	 * mode. Example: 8 users on the scale shows the no-more-slots alert.
	 */
	private void startUserCreationProcess() {
	    Log.d(TAG, "User on device:" + Constants.SBF73DeviceConfiguration.getUsersOnDevices().size() + ", Uuid:" + Constants.currentSBF73User.getUuid() + ", isExists:" + userExists);
		if (Constants.currentSBF73User.getUuid() > 0 && userExists)
			showAlertDialog(getApplicationContext().getResources().getString(R.string.Alert_AssignUser));
		else {
			if (Constants.SBF73DeviceConfiguration.getUsersOnDevices().size() == 8)
				showAlertDialog(getApplicationContext().getResources().getString(R.string.Validations_NoMoreSlotsOnDevice));
			else {
				Intent intentUserSettings = new Intent(SBF73SelectedScaleSettings.this, SBF73UserSettings.class);
				intentUserSettings.putExtra("mode", SBF73UserSettings.APP_USER);
				intentUserSettings.putExtra("From", from);
				startActivity(intentUserSettings);
			}
		}
	}

	/**
	 * This and the next two methods start their settings screens without extras; they are reached
	 * from the settings rows and from onClick.
	 */
	private void startUnitSelectionProcess() {
		Intent imperialUnitSelection = new Intent( SBF73SelectedScaleSettings.this, SBF73ImperialUnitSelectionList.class );
		startActivity(imperialUnitSelection);
	}

	private void startDeviceInfoProcess() {
		Intent imperialDeviceInformation = new Intent( SBF73SelectedScaleSettings.this, SBF73DeviceInformation.class );
		startActivity(imperialDeviceInformation);
	}

	private void startUserAllocationProcess() {
		Intent userAllocationLimit = new Intent( SBF73SelectedScaleSettings.this, SBF73UserAllocationLimitList.class );
		startActivity(userAllocationLimit);
	}

	/**
	 * Each scale confirmation advances the delete queue on the UI thread; outside a batch
	 * usersToDelete is null and the event is ignored.
	 */
	@Subscribe
	public void onUserDeleted(UserDeleted userDeleted) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (usersToDelete != null)
					deleteNextUser();
			}
		});
	}

	@Subscribe
	public void onDeviceDisconnected(final SBF73DeviceDisconnected disconnected) {
		// Cancels the pending timeout, closes the progress dialog and finishes; the finish
		// override then resets the shared flags.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                try {
                    // A failure while cancelling the timeout is ignored so the dialog is still
                    // dismissed and the screen still closes.
                    if (mHandler != null) {
                        mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                    }
                }
                catch (Exception ex){

                }
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				finish();
			}
		});
	}

    @Subscribe
    public void onGetScaleWithBatteryLevel(final GetScaleWithBatteryLevel scaleWithBatteryLevel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Subscribe
    public void onScaleBatteriesLow(final ScaleBatteriesLow scaleBatteriesLow) {
        // The visible flag is set on the event's thread before the dialog is shown and is cleared
        // only by OK.
        Constants.isScaleBatteryDialogVisible = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SBF73SelectedScaleSettings.this);
                builder.setTitle(R.string.Alert_Header);
                // Non-cancelable, so only OK closes it; OK stores ScaleBattriesMsgShowAlready=true
                // with commit, which writes synchronously.
                builder.setCancelable(false);
                builder.setMessage(R.string.Scale_Battery_Level_Low_Message);
                builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Constants.isScaleBatteryDialogVisible = false;
                        // User clicked OK button
                        if(scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                            editor.putBoolean("ScaleBattriesMsgShowAlready", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Subscribe
    public void onScaleBatteriesEmpty(final ScaleBatteriesEmpty scaleBatteriesEmpty) {
        // Same flow as the low-battery dialog, with the very-low message.
        Constants.isScaleBatteryDialogVisible = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SBF73SelectedScaleSettings.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(R.string.Scale_Battery_Level_Very_Low_Message);
                builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Constants.isScaleBatteryDialogVisible = false;
                        // User clicked OK button
                        if(scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                            editor.putBoolean("ScaleBattriesMsgShowAlready", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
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

        // checkConnectionStatus returns the API to use, or null; null is handled as a disconnect,
        // which closes the screen.
        mBleApi = checkConnectionStatus(this, "SBF73", mBleApi);
        if (mBleApi == null) {
            onDeviceDisconnected(new SBF73DeviceDisconnected());
        }

        // The dialog stays up until onGetUserList, a disconnect, onPause or the 20 s timeout
        // closes it.
        showSearchingProgressDialog();

        userListHandler.postDelayed(runnable, 500);

	}

    /**
     * Stops the BLE timer, removes the pending user list read and timeout, and closes the dialog;
     * errors are only logged.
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
        } catch (Exception ex) {
            if (log != null) {
                log.error(TAG + " onPause - error:" + ex.getMessage(), ex);
            }
        }

        // Outside the try, so notifications are unregistered even when the cleanup above throws.
        BleApi.unRegisterForNotifications(this);
    }

	/**
	 * Back is ignored while the progress dialog is showing (and if it was never created);
	 * otherwise the all-info flag is cleared and the scale disconnected before the normal back
	 * handling.
	 */
	@Override public void onBackPressed() {
        if( progressDialog != null && !progressDialog.isShowing() ) {
            BleConstants.mIsAllInfoReceived = false;
            if (mBleApi != null) {
                mBleApi.disconnectDevice();
            }
            super.onBackPressed();
        }
    }

	/**
	 * Shows a titled alert with a single OK button that only dismisses it.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SBF73SelectedScaleSettings.this);
		builder.setPositiveButton(getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setTitle(getString(R.string.Alert_Header));
		builder.setMessage(message);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

    /**
     * Every way this screen closes, including a disconnect, passes here and resets IS_NEW_TASK and
     * mIsAllInfoReceived.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
        BleConstants.mIsAllInfoReceived = false;
    }

    /**
     * Handles the scale's user list answer on the UI thread: first stops the timeout and dialog,
     * then, if the scale reports the current user as present and as the app user, reconnects and
     * parses every raw record; otherwise starts the recreate flow.
     */
    @Subscribe
	public void onGetUserList(final GetUserList event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if (mHandler != null) {
						mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
					}
				}catch (Exception ex){

				}
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				if( event.isUserExitOnScale() && event.isAppUser())   // Current user exists on scale
                {

                    // Reconnects only when the current user has both a positive user index and a
                    // positive consent code.
                    if( Constants.currentSBF73User != null && Constants.currentSBF73User.getUserIndex() > 0 && Constants.currentSBF73User.getConsentCode() > 0 ) {
                        mBleApi.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode());
                    }
                    log.debug(TAG + " SBF73 readUserList response User on scale : " + event.getUserArrayList().size());
                    usersList = new ArrayList<UserListItem>();
                    UserListItem listItem = null;
                    // The user count is set to the number of raw records, and an empty list is
                    // installed before parsing so no earlier entries remain.
                    Constants.SBF73DeviceConfiguration.setUserOnDevice(event.getUserArrayList().size());
                    List<DeviceClientDetails> dclist = new ArrayList<DeviceClientDetails>();
                    Constants.SBF73DeviceConfiguration.setUsersOnDevices(dclist);
                    if (event.getUserArrayList().size() > 0) {

                        ArrayList<byte[]> userArrayOnScale = new ArrayList<>();
                        userArrayOnScale.addAll(event.getUserArrayList());
                        Iterator itr = userArrayOnScale.iterator();
                        while (itr.hasNext()) {
                            byte[] user = (byte[]) itr.next();
                            // Calendar.getInstance starts at the current moment; only year, month
                            // and day are set, so the formatted DOB keeps the current time of day.
                            Calendar calendar = Calendar.getInstance();

                            // Record layout as read here: byte 1 user index, bytes 2 to 4
                            // initials, bytes 5 and 6 year, byte 7 month, byte 8 day, byte 9
                            // height, byte 10 gender flag, byte 11 activity level.
                            int userindex = user[1] & 0xFF;

                            boolean isAlreadyAdded = false;
                            for (int i = 0; i < usersList.size(); i++) {
                                if (usersList.get(i).deviceClientDetails.getUserIndex() == userindex) {
                                    isAlreadyAdded = true;
                                    break;
                                }
                            }
                            if (isAlreadyAdded) {
                                continue;
                            }

                            // Byte 6 is the high byte and byte 5 the low byte of the year:
                            // user[6]=0x07 and user[5]=0xD0 give 0x0700 + 0xD0 = 2000. The month
                            // byte is 1-based, so 1 is subtracted for Calendar.
                            int year = (user[6] << 8 & 0xFF00) + (user[5] & 0xFF);
                            int month = (user[7] & 0xFF) - 1;
                            int day = user[8] & 0xFF;
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            int gender;
                            // A flag of 1 becomes gender 2 and anything else gender 1; getView
                            // draws the male icons for 1.
                            if ((user[10] & 0xFF) == 1) {
                                gender = 2;
                            } else {
                                gender = 1;
                            }

                            int activitylevel = user[11] & 0xFF;
                            int height = user[9] & 0xFF;
                            String userInitials = "";
                            Date dob = calendar.getTime();
                            // Three 0xFF bytes mean no initials; otherwise the three bytes are
                            // decoded with the platform default charset.
                            if ((user[2] & 0xFF) == 0xFF && (user[3] & 0xFF) == 0xFF && (user[4] & 0xFF) == 0xFF) {
                            userInitials = "";
                            } else {
                                byte[] userInnitialsArray = new byte[]{user[2], user[3], user[4]};
                                userInitials = new String(userInnitialsArray);
                            }
                            listItem = new UserListItem();
                            listItem.deviceClientDetails = new DeviceClientDetails();
                            // The user index doubles as the user id.
                            listItem.deviceClientDetails.setUserId(userindex);
                            listItem.deviceClientDetails.setUserIndex(userindex);
                            listItem.deviceClientDetails.setDob(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).format(dob));
                            listItem.deviceClientDetails.setGender(gender);
                            listItem.deviceClientDetails.setActivityLevel(activitylevel);
                            listItem.deviceClientDetails.setHeight(height);
                            listItem.deviceClientDetails.setInitial(userInitials);
                            dclist.add(listItem.deviceClientDetails);
                        }

                        // The filled list replaces the empty one; updateDatalist runs only when at
                        // least one record arrived, so an empty answer leaves the rows as they
                        // were.
                        Constants.SBF73DeviceConfiguration.setUsersOnDevices(dclist);

                        updateDatalist();
                    }
                }
                else
                {
                    log.error(TAG + " onGetUserList : User not on scale : " + (Constants.currentSBF73User == null ? "Constants.currentSBF73User is null" : ("UserIndex:" + Constants.currentSBF73User.getUserIndex() + ", Consent code:" + Constants.currentSBF73User.getConsentCode())));
                    SBF73RecreateUserFlow();
                }
            }
		});
	}

    /**
     * Loads the scale configuration from DeviceDataHelper when it is missing or has an id of 0 or
     * less, and gives up if it is still missing or its udid differs, ignoring case, from the last
     * connected scale. Otherwise shows a non-cancelable dialog built on the incorrect-consent-code
     * layout, with its PIN field and label hidden.
     */
    private void SBF73RecreateUserFlow()
    {
        try {
            if (Constants.SBF73DeviceConfiguration == null || Constants.SBF73DeviceConfiguration.getId() <= 0 ) {
                log.info(TAG + " SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's Id is not valid");
                Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());
            }

            if (Constants.SBF73DeviceConfiguration == null || !BleConstants.lastConnectSBF73UUId.equalsIgnoreCase(Constants.SBF73DeviceConfiguration.getUdid())) {
                log.info(TAG + " SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's udid not valid - BleConstants.lastConnectSBF73UUId:" + BleConstants.lastConnectSBF73UUId + (Constants.SBF73DeviceConfiguration != null ? (", Constants.SBF73DeviceConfiguration.getUdid:" + Constants.SBF73DeviceConfiguration.getUdid() + ", Constants.SBF73DeviceConfiguration.getId:" + Constants.SBF73DeviceConfiguration.getId() ) : ""));
                return;
            }


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alert_scale_incorrect_consentcode, null);
            dialogBuilder.setView(dialogView);
            View vEnterPin = dialogView.findViewById(R.id.et_PIN);
            vEnterPin.setVisibility(View.GONE);
            View txtEnterPin = dialogView.findViewById(R.id.txtEnterPin);
            txtEnterPin.setVisibility(View.GONE);
            TextView btnOkForYes = (TextView) dialogView.findViewById(R.id.tvOK);
            TextView btnRemoveForNo = (TextView) dialogView.findViewById(R.id.Remove);
            TextView tvRemoveInfo = (TextView) dialogView.findViewById(R.id.tvRemove);
            btnOkForYes.setText(getResources().getString(R.string.Scale_lbl_RecreateUser));
            // Any earlier dialog in the shared field is dismissed before the field is replaced, so
            // only one stays on screen.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = dialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();

            btnRemoveForNo.setText(getResources().getString(R.string.Scale_lbl_RecreateUserInfo_SBF72));

            // Resets `from`, sets the recreate and primary-process flags, then starts user
            // creation, which can still refuse because of userExists or 8 used slots.
            btnOkForYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    Device mSelectedDevice = new Device();
                    mSelectedDevice.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.getValue());
                    mSelectedDevice.setDeviceId(Enumeration.HealthCoachDeviceId.SBF73.getValue());
                    mSelectedDevice.setDeviceName("SBF73");

                    from = 0;
                    BaseFragmentActivity.isRecreateUserFlow = true;
                    BleConstants.isPrimaryProcessFinish = true;
                    startUserCreationProcess();
                }
            });

            // Triggers the remove-scale button, which follows the same path as a tap on it in
            // onClick.
            tvRemoveInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    btnCommonSbf73.performClick();
                }
            });
        }
        catch (Exception ex)
        {
            log.error(TAG + " SBF73RecreateUserFlow - error:" + Log.getStackTraceString(ex));
        }
    }

	/**
	 * bluetoothData is the list handed to the ArrayAdapter constructor, so clearing or filling it
	 * changes this adapter's count directly.
	 */
	private class SBF73UserListAdapter extends ArrayAdapter<UserListItem> {
		public ArrayList<UserListItem> bluetoothData;
		private LayoutInflater inflater = null;

		public SBF73UserListAdapter(Context context, int resource, ArrayList<UserListItem> objects) {
			super(context, resource, objects);
			this.bluetoothData = objects;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * An extra getView that takes the section number, called from
		 * SeparatedListAdapter.getView. It inflates a new row every time instead of reusing
		 * convertView.
		 */
		public View getView(final int sectionNumber, int position, View convertView, ViewGroup parent) {

			UserListItem listItem = bluetoothData.get(position);
			final DeviceClientDetails deviceItem = listItem.deviceClientDetails;
			// Rendering the current user's row is one of the places that sets userExists.
			if (deviceItem != null && Constants.currentSBF73User != null && Constants.currentSBF73User.getUserIndex() > 0) {
				if (deviceItem.getUserIndex() == Constants.currentSBF73User.getUserIndex()) {
					userExists = true;
                }
            }
			final ViewHolder holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.bf800_user_item_gender, null);
			holder.txtUserName = (TextView) convertView.findViewById(R.id.userName);
			holder.txtUserDob = (TextView) convertView.findViewById(R.id.userDob);
			holder.chkUserCheck = (CheckBox) convertView.findViewById(R.id.chkUserCheck);
			holder.imgGender = (ImageView) convertView.findViewById(R.id.imgGender);
			holder.imgUserArrow = (ImageView) convertView.findViewById(R.id.imgUserArrow);
			holder.listItemContainer = (LinearLayout) convertView.findViewById(R.id.listItemContainer);

			convertView.setTag(holder);

			// A row without details comes back as the inflated row with its default contents.
			if (deviceItem == null) {
				return convertView;
            }

			// The checked state is set before the listener is attached, so the initial value does
			// not fire the callback.
			holder.chkUserCheck.setChecked(deviceItem.isChecked());
			holder.chkUserCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					deviceItem.setChecked(isChecked);
					for (UserListItem ul : bluetoothData) {
						DeviceClientDetails dcd = ul.deviceClientDetails;
						if (dcd != null) {
							dcd.isChecked();
						}
					}
				}
			});

			holder.imgGender.setVisibility(View.GONE);
			holder.txtUserName.setText(deviceItem.getInitial());

			// The DOB is stored in this pattern by onGetUserList and shown in
			// Constants.DATE_FORMAT; a value that does not parse is shown raw in parentheses.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			if (deviceItem.getDob() != null && deviceItem.getDob().length() > 0) {
				try {
					Date date = format.parse(deviceItem.getDob());
					SimpleDateFormat date_format = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
					holder.txtUserDob.setText("(" + date_format.format(date) + ")");
				} catch (Exception ex) {
					holder.txtUserDob.setText("(" + deviceItem.getDob() + ")");
					ex.printStackTrace();
				}
			} else {
				holder.txtUserDob.setText("");
            }

			// The current user is drawn in bold black with the selected gender icon and any other
			// user in normal gray; gender 1 picks the male icon, any other value the female one.
			// The arrow is hidden in both cases.
			if (deviceItem.getUserIndex() == Constants.currentSBF73User.getUserIndex()) {
				holder.txtUserDob.setTextColor(getResources().getColor(android.R.color.black));
				holder.txtUserDob.setTypeface(null, Typeface.BOLD);
				holder.txtUserName.setTextColor(getResources().getColor(android.R.color.black));
				holder.txtUserName.setTypeface(null, Typeface.BOLD);
				holder.imgUserArrow.setVisibility(View.GONE);
				if (deviceItem.getGender() == 1) {
					holder.imgGender.setImageResource(R.drawable.male_selected);
				} else {
					holder.imgGender.setImageResource(R.drawable.female_selected);
				}
			} else {
				holder.txtUserDob.setTextColor(getResources().getColor(android.R.color.darker_gray));
				holder.txtUserDob.setTypeface(null, Typeface.NORMAL);
				holder.txtUserName.setTextColor(getResources().getColor(android.R.color.darker_gray));
				holder.txtUserName.setTypeface(null, Typeface.NORMAL);
				holder.imgUserArrow.setVisibility(View.GONE);
				if (deviceItem.getGender() == 1) {
					holder.imgGender.setImageResource(R.drawable.male_not_selected);
				} else {
					holder.imgGender.setImageResource(R.drawable.female_not_selected);
				}
			}

			// The gender icon, hidden above, is shown only when a DOB is present.
			if (deviceItem.getDob() != null && deviceItem.getDob().length() > 0) {
				holder.imgGender.setVisibility(View.VISIBLE);
			}

			if (currentListMode == EDIT_MODE) {
				Log.d(TAG, "CheckBox visible");
				holder.chkUserCheck.setVisibility(View.VISIBLE);
			} else if (currentListMode == NONE) {
				holder.chkUserCheck.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	private class ViewHolder {
		public LinearLayout listItemContainer = null;
		public TextView txtUserName = null;
		public TextView txtUserDob = null;
		public CheckBox chkUserCheck = null;
		public ImageView imgGender = null;
		public ImageView imgUserArrow = null;

	}

	/**
	 * A row whose deviceClientDetails is null is treated by the click handler as the add-user row.
	 */
	private class UserListItem {
		public String name;
		public DeviceClientDetails deviceClientDetails = null;
	}

	/**
	 * text is both the row label and the key onListItemClicked matches on.
	 */
	private class ListItem {
		public String text;
		public boolean selected;
		public int count;
	}

	/**
	 * Closes the progress dialog when the scale has not answered within 20 s of
	 * showSearchingProgressDialog.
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
	 * Posted 500 ms after onResume; does nothing while mBleApi is null.
	 */
	Runnable runnable = new Runnable() {

		@Override public void run() {
			if (mBleApi != null)
				mBleApi.readUserList("SBF73");
		}
	};

	/**
	 * Flattens the sections into one list: each section takes one header position followed by its
	 * adapter's rows, in insertion order. Example: 1 user and 3 settings give positions 0 header,
	 * 1 user, 2 header, 3 to 5 settings.
	 */
	private class SeparatedListAdapter extends BaseAdapter {
		/**
		 * Keyed by section title in insertion order; headers holds the same titles in the same
		 * order and is indexed by section number.
		 */
		public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Returns [section number, item] for a row, an empty list for a header and null past the
		 * end. Example with 1 user and 3 settings: position 3 skips section 0 (size 2), becomes 1
		 * in section 1, and yields [1, first setting].
		 */
		@Override public List<Object> getItem(int position) {
			List<Object> retVal = new ArrayList<Object>();
			// Asking for a specific item.
			int section = 0;
			for (Object sectionName : sections.keySet()) {
				Adapter adapter = sections.get(sectionName);
				int size = adapter.getCount() + 1;

				// Position is this section's header
				if (position == 0) {
					return retVal;
                }

				// Is the position in the same section as the label
				if (position < size) {
					retVal.add(section);
					retVal.add(adapter.getItem(position - 1));
					return retVal;
                }

				// Otherwise jump into next section
				position -= size;
				section++;
			}

			return null;
		}

		/**
		 * Example: 1 user and 3 settings give (1 + 1) + (3 + 1) = 6 positions.
		 */
		@Override public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;
			for (Adapter adapter : sections.values()) {
				total += adapter.getCount() + 1;
            }
			return total;
		}

		/**
		 * Two adapters with one view type each give 1 + 1 + 1 = 3 types.
		 */
		@Override public int getViewTypeCount() {
			// assume that headers count as one, then total all sections
			int total = 1;
			for (Adapter adapter : sections.values()) {
				total += adapter.getViewTypeCount();
            }
			return total;
		}

		/**
		 * Headers are type 0, section 0 rows start at 1, and each later section is shifted by the
		 * type counts of the sections before it. Example: position 3 with one user gives 2 + 0 =
		 * 2; past the end it is -1.
		 */
		@Override public int getItemViewType(int position) {
			int type = 1;
			for (Object sectionName : sections.keySet()) {
				Adapter adapter = sections.get(sectionName);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0) {
					return TYPE_SECTION_HEADER;
                }
				if (position < size) {
					return type + adapter.getItemViewType(position - 1);
                }

				// otherwise jump into next section
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		/**
		 * Header positions report type 0 and are therefore disabled, so the ListView does not
		 * treat them as clickable.
		 */
		@Override public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		/**
		 * Section 0 rows go through the user adapter's extra getView and every other section is
		 * cast to ListAdapter, so any added section must be a ListAdapter. Header positions use
		 * the section number as the index into headers.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object sectionName : sections.keySet()) {
				Adapter adapter = sections.get(sectionName);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0) {
					return headers.getView(sectionnum, convertView, parent);
                }
				if (position < size) {
					SBF73UserListAdapter userListAdapter = null;
					ListAdapter lstAdapter = null;
					if (sectionnum == 0) {
						userListAdapter = (SBF73UserListAdapter) adapter;
                        return userListAdapter.getView(sectionnum, position - 1, convertView, parent);
					} else {
						lstAdapter = (ListAdapter) adapter;
                        return lstAdapter.getView(sectionnum, position - 1, convertView, parent);
					}
				}
				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Shows each ListItem's text in a newly inflated row, through the same extra getView signature
	 * the separated adapter calls.
	 */
	private class ListAdapter extends ArrayAdapter<ListItem> {
		private List<ListItem> data;
		private LayoutInflater inflater;

		public ListAdapter(Context context, int resource, List<ListItem> data) {
			super(context, resource, data);
			this.data = data;
			// Uses the activity's getSystemService, since this is an inner class, rather than the
			// context argument.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int sectionNumber, int position, View convertView, ViewGroup parent) {
			ListItem listItem = data.get(position);
			View rowView;
			rowView = inflater.inflate(R.layout.list_item_new, null);
			final TextView text = (TextView) rowView.findViewById(R.id.txtItemTextNew);
			text.setText(listItem.text);
			return rowView;
		}
	}

}
