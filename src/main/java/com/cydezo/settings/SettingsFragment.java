/*
 * Builds the app's settings screen as one sectioned list and routes taps on its rows to other
 * screens, dialogs and background tasks. prepereItemList fills seven section titles and one item
 * list per section from shared Constants and the database. ListAdapter instances draw those lists,
 * and SeparatedListAdapter joins them under headers, using the same section loop in
 * onActivityCreated and onResume. A tap is dispatched by its label text in startActivity(String).
 * The PIN switch writes the User table and queues the row for sync, while the account check and
 * account deletion run as AsyncTasks that share one progress dialog.
 */
package com.cydezo.settings;

import com.cydezo.deviceClass.bloodPressure.ble.SbXDeviceSettingsScreen;

import com.cydezo.authentication.changePassword.UpdatePasswordScreen;

import com.cydezo.user.ProfileUpdateScreen;

import com.cydezo.targetSettings.TargetSettingScreen;

import com.cydezo.common.sync.Synchronization;

import com.cydezo.healthcoach.settings.DateFormatSelectionScreen;
import com.cydezo.healthcoach.settings.FirstDayofWeekSelectionScreen;
import com.cydezo.healthcoach.settings.LanguageSelectionScreen;
import com.cydezo.healthcoach.settings.SynchronizationSettings;
import com.cydezo.healthcoach.settings.TimeFormatSelectionScreen;
import com.cydezo.healthcoach.settings.UnitSelectionScreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.CallRestAPIService;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.deviceClass.activity.ble.ActivitySensorActivitySettings;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.deviceClass.scale.ble.SBF70PairingInstructionScreen;
import com.cydezo.healthcoach.scale.SBF72PairingScaleSelectionList;
import com.cydezo.deviceClass.scale.ble.sbf73.SBF73PairingScaleSelectionList;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings screen built as one ListView of up to seven sections. Each section has its own
 * ListAdapter, and SeparatedListAdapter joins them. Item clicks are routed by comparing the item's
 * label text against string resources, so labels and the click routing must stay in step.
 */
public class SettingsFragment extends Fragment {

	private String TAG = "SettingsFragment" ;
	/**
	 * Sent as the "User" extra to the login screen when a guest signs up as an existing cloud
	 * user. NEW_USER is the value sent to the e-mail screen for a new one.
	 */
	public final static int EXISTING_USER = 2;// not settable
	public final static int NEW_USER = 1; // not settable
	/**
	 * Used as both the key and the value of the extra that tells the e-mail and login screens they
	 * were opened for cloud sign-up.
	 */
	public final static String SIGNUP_CLOUD = "SIGNUP_CLOUD";
	private final Logger log = LoggerFactory.getLogger(SettingsFragment.class);
	/**
	 * Names of the current user's trusted devices from the last showSelectedDevices call. Each
	 * call replaces the list with a new object, so a reference kept from before a call holds the
	 * old names.
	 */
	public ArrayList<String> displayedDevices = null;
	/**
	 * Section titles in fixed order, refilled by prepereItemList. Its index is the counter value
	 * in the section loops, not the section number SeparatedListAdapter reports once sections are
	 * skipped.
	 */
	private List<String> sectionList = new ArrayList<String>();
	/**
	 * Each item list is held by exactly one ListAdapter below as the same list object, so clearing
	 * and refilling a list here changes that adapter's rows without building a new adapter.
	 */
	private List<ListItem> profileSettingsItemList = new ArrayList<ListItem>();
	private List<ListItem> myDevicesItemList = new ArrayList<ListItem>();
	private List<ListItem> systemSettingsItemList = new ArrayList<ListItem>();
	private List<ListItem> synchronizationItemList = new ArrayList<ListItem>();
	private List<ListItem> logoutItemList = new ArrayList<ListItem>();
	private List<ListItem> registerOnlineItemList = new ArrayList<ListItem>();
	private List<ListItem> appVersionItemList = new ArrayList<ListItem>();
	/**
	 * The per-section adapters are created once in onActivityCreated and reused on every rebuild.
	 * Only the outer SeparatedListAdapter is replaced after a language change.
	 */
	private ListAdapter profileSettingsListAdapter = null;
	private ListAdapter myDevicesListAdapter = null;
	private ListAdapter systemSettingsListAdapter = null;
	private ListAdapter synchronizationListAdapter = null;
	private ListAdapter logoutListAdapter = null;
	private ListAdapter registerOnlineListAdapter = null;
	private ListAdapter appVersionListAdapter = null;
	/**
	 * The adapter set on listView. onResume replaces it after a language change, so code that
	 * notifies it must read this field rather than keep an older reference.
	 */
	private SeparatedListAdapter adapter;
	private ListView listView = null;
	/**
	 * Shared by CheckSyncVersion and AccountDeleteTask. Each onPreExecute overwrites it, and
	 * onDestroyView dismisses whatever it held last.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Opened in onActivityCreated; logoutUser removes the leaving user's token and sync interval
	 * keys from it.
	 */
	SharedPreferences synchronizationPreferences;
	/**
	 * Guards the one-time build in onActivityCreated. The flag lives as long as the fragment
	 * instance, so a recreated view for the same instance reuses the existing lists and adapters.
	 */
	private boolean mIsViewInitiated = false;
	private boolean isSignUpToCloud = false;
	/**
	 * Cached PIN lock state for the current user. isSafeLoginActivated() and the PIN dialog
	 * callbacks write it, and the dialog reads it to choose between setting and clearing a PIN.
	 */
	private boolean isSafeLoginActivated = false;
	/**
	 * Index for the section loops. The first build leaves it at 7, one past the last title, which
	 * is why onResume sets it back to 0 before its own loop.
	 */
	private int counter = 0;
	/**
	 * Last PIN read from the User row by the PIN dialog callbacks. It is written and compared
	 * within the same callback.
	 */
	private String pinNo = null;
	private String appVersion = "";
	/**
	 * The cloud sign-up choice dialog built in CheckSyncVersion.onPostExecute. The radio listener
	 * dismisses it before opening the next screen.
	 */
	private Dialog custom;
	private LinearLayout layout;
	/**
	 * Device records built by showSelectedDevices and passed as the "device" extra to the matching
	 * screen. They start null and are only overwritten, never reset, by later queries.
	 */
	private Device deviceSBF70 = null, deviceSAS75 = null, deviceSBM67 = null, deviceSBM37 = null, deviceSBC53 = null,
			deviceSBF72 = null, deviceSBF73 = null;
	/**
	 * Kept so that onDestroyView and a repeated confirmation can cancel a deletion that is still
	 * running.
	 */
	private AccountDeleteTask accountDeleteTask;
	private CheckSyncVersion checkSyncVersionTask;
	/**
	 * Access token for the deletion request. It starts empty, is replaced by the token a Valid
	 * check returns, and stays set for later deletion attempts by this fragment.
	 */
	private String currentAccessToken = "";
	/**
	 * Device screen intent waiting for a permission or Bluetooth result. The result callbacks pass
	 * it back to checkBleLocationStartAddedDeviceNextScreen to try again.
	 */
	Intent intentNextScreen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is kept across view recreation and reused. Before returning it, it
		// is detached from its old parent, because a view that still has a parent cannot be added
		// to a new container.
		if (layout == null) {
			layout = (LinearLayout) inflater.inflate(
					R.layout.fragment_settings_listview, container, false);
		} else {
			if (layout.getParent() != null)
				((ViewGroup) layout.getParent()).removeView(layout);
		}
		return layout;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Builds the lists, adapters and click listener only once per fragment instance. Later
		// calls only refresh the toolbar.
		if (!mIsViewInitiated) {
			mIsViewInitiated = true;
			// Must run before the adapters are created, because prepereItemList fills sectionList,
			// and the counter loop below maps section indexes onto it.
			this.prepereItemList("onActivityCreated");
			//Profile settings

			profileSettingsListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, profileSettingsItemList);
			//My Devices
			myDevicesListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, myDevicesItemList);


			systemSettingsListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, systemSettingsItemList);

			synchronizationListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, synchronizationItemList);
			logoutListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, logoutItemList);
			registerOnlineListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, registerOnlineItemList);
			appVersionListAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, appVersionItemList);

			synchronizationPreferences = getActivity().getSharedPreferences("Synchronization", Context.MODE_PRIVATE);

			// Section headers are added in sectionList order, with counter as the index. Index 0
			// is profile, 1 is devices, 2 is system, 3 is sync, 4 is logout, 5 is sign up and 6 is
			// version. Reordering sectionList without changing this mapping attaches headers to
			// the wrong items.
			adapter = new SeparatedListAdapter(getActivity());
			for (String section : sectionList) {
				// counter is a field that is never reset here, so this loop relies on it still
				// being 0. onResume resets it before it rebuilds.
				if (counter == 0)
					adapter.addSection(section, profileSettingsListAdapter);
				else if (counter == 1) {
					adapter.addSection(section, myDevicesListAdapter);
				} else if (counter == 2)
					adapter.addSection(section, systemSettingsListAdapter);
				else if (counter == 3) {
					// Guests get no synchronization section. The header string is skipped too, so
					// section numbers after this shift down by one.
					if (!Constants.IS_GUEST)
						adapter.addSection(section, synchronizationListAdapter);
				} else if (counter == 4)
					adapter.addSection(section, logoutListAdapter);
				else if (counter == 5) {
					// The sign-up section appears only for a guest whose
					// Constants.FINAL_IDENTIFIER is the empty string.
					if (Constants.IS_GUEST && Constants.FINAL_IDENTIFIER.equals(""))
						adapter.addSection(section, registerOnlineListAdapter);
				} else if (counter == 6)
					adapter.addSection(section, appVersionListAdapter);
				counter++;
			}

			// Looked up through the activity, not through layout. This works because the
			// fragment's view is already attached when onActivityCreated runs.
			listView = (ListView) getActivity().findViewById(
					R.id.list);
			listView.setAdapter(adapter);

			// The listener is set once and reads the adapter field at click time, so it keeps
			// working after onResume swaps in a new SeparatedListAdapter.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// getItem returns an empty list for a header row and null past the end.
					// Headers are disabled by isEnabled, so a click normally lands on an item and
					// gets a two-element list of [section index, ListItem].
					List<Object> list = adapter.getItem(position);
					if(list.size()>0){
						// The section value counts only sections that were actually added. For a
						// non-guest the sign-up section is skipped, so the app version row reports
						// section 5 rather than 6. Here it is only logged.
						int section = (int)list.get(0);
						ListItem listItem = (ListItem) list.get(1);
						Log.d(TAG, "Section: " + section + ", Position: " + position + ", Text: " + listItem.text);
						// Dispatch is by the visible label text, not by position. Two items that
						// share a label would trigger the same action.
						startActivity(listItem.text);
					}
				}
			});

		}
		// Runs on every call, not only the first build, so the info icon is hidden again each time
		// the fragment's view is recreated.
		handleToolbar();
	}

	/**
	 * Hides the info icon on the host's toolbar. It relies on the activity layout having
	 * R.id.toolbar with an R.id.ivInfo child.
	 */
	private void handleToolbar() {
		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		ImageView info = toolbar.findViewById(R.id.ivInfo);
		info.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the section titles and every item list from the current state of Constants. For a
	 * guest the logout header is the logout label. Otherwise it is the account e-mail.
	 */
	private void prepereItemList(String methodName) {

		// This title is also the key under which SeparatedListAdapter stores the logout section,
		// so it has to differ from every other section title.
		String logout = "";
		if (Constants.IS_GUEST) {
			logout = getResources().getString(R.string.lbl_Logout);
		} else {
			logout = Constants.EMAIL_ID;
		}

		// Cleared first because onResume calls this again after a language change. Without the
		// clear, a second set of titles would be appended.
		sectionList.clear();
		sectionList.add(getResources().getString(R.string.Settings_lbl_UserSettings));
		sectionList.add(getResources().getString(R.string.Settings_lbl_DevicesHeader));
		sectionList.add(getResources().getString(R.string.Settings_lbl_SystemSettings));
		sectionList.add(getResources().getString(R.string.MoreScreen_Menu_Synchronization));
		sectionList.add(logout);
		sectionList.add(getResources().getString(R.string.Settings_lbl_SignUpToCloud));
		// The app-version section gets a one-space title, so its header row is present but shows
		// no visible text.
		sectionList.add(" ");
		// Each get...List call below clears and refills one list in place, keeping the list
		// objects that the adapters already hold.
		getProfileSettingsList();

		// Must run before the click handler can open a device screen, because it fills
		// displayedDevices and the device fields through showSelectedDevices.
		getMyDevicesList(methodName + " prepereItemList");

		getSystemSettingsList();
		getSynchronizationList();
		getLogoutList();
		getregisterOnlineList();
		getAppVersionList();
	}


	/**
	 * Only reports whether an active network is connected. It does not check whether the server
	 * can be reached.
	 */
	private boolean haveInternet() {

		NetworkInfo info = ((ConnectivityManager) this.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		// A null NetworkInfo means there is no default network, and that counts as offline.
		if (info == null || !info.isConnected()) {
			return false;
		}
		return true;
	}

	/**
	 * Handles a tap on a list item. Each branch compares clickedItem with a localized string, so
	 * it must be called with text produced by the same locale as the current resources.
	 */
	@SuppressLint("MissingPermission")
	private void startActivity(String clickedItem) {
		//General
		if (getResources().getString(R.string.Settings_lbl_General).equals(clickedItem)) {

			// Stores the host activity in the shared Constants.activityContext before the profile
			// screen opens. The same assignment comes before every profile and system settings
			// screen below.
			Constants.activityContext = getActivity();
			// This call takes an Intent, so it resolves to Fragment.startActivity(Intent) and does
			// not recurse into this String overload.
			startActivity(new Intent(getActivity(), ProfileUpdateScreen.class));
			//Accounts
		} else if (getResources().getString(R.string.Settings_lbl_AccountSettings).equals(clickedItem)) {
			// Checking the account settings needs the server, so offline use only shows an alert.
			// Online, CheckSyncVersion opens the password screen when the versions match.
			if (!haveInternet()) {
				// The no-internet alert is built the same way in four branches. It is not
				// cancelable, so Back and outside taps do not close it, and only its OK button
				// dismisses it.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle(R.string.Alert_Header);
				alertDialogBuilder.setMessage(R.string.Warning_NoInternet).setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				// isSignUpToCloud picks what CheckSyncVersion.onPostExecute does on success. false
				// opens UpdatePasswordScreen.
				isSignUpToCloud = false;
				// A new task is made for each tap, because an AsyncTask can run only once. The
				// field keeps the latest task so onDestroyView can cancel it.
				checkSyncVersionTask = new CheckSyncVersion();
				// THREAD_POOL_EXECUTOR runs the check alongside other AsyncTasks instead of
				// waiting in the default serial queue.
				checkSyncVersionTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			//SBF70
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SBF70))) {
			// Every paired-device branch first needs BLE support. It then passes the Device found
			// by showSelectedDevices; that field stays null if the device was never found in the
			// query.
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Intent intent = new Intent(getActivity(), SBF70PairingInstructionScreen.class);
				// "From" = 1 marks the target screen as being opened from settings. The same value
				// is used for the add-device and sign-up screens.
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSBF70);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SAS75))) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Device labels come from string resources, while showSelectedDevices matches raw
				// database names. The SAS75 row is listed from the in-memory sensor settings, but
				// deviceSAS75 comes from the query and is null when no trusted SAS75 row exists.
				Intent intent = new Intent(getActivity(), ActivitySensorActivitySettings.class);
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSAS75);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
			//Devices
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SBM67))) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// SBM67, SBM37 and SBC53 all open SbXDeviceSettingsScreen. Only the Device extra
				// tells that screen which device it was opened for.
				Intent intent = new Intent(getActivity(), SbXDeviceSettingsScreen.class);
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSBM67);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SBM37))) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Intent intent = new Intent(getActivity(), SbXDeviceSettingsScreen.class);
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSBM37);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SBC53))) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Intent intent = new Intent(getActivity(), SbXDeviceSettingsScreen.class);
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSBC53);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SBF72))) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Intent intent = new Intent(getActivity(), SBF72PairingScaleSelectionList.class);
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSBF72);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
		} else if (clickedItem.equals(getResources().getString(R.string.DeviceList_Device_SBF73))) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Intent intent = new Intent(getActivity(), SBF73PairingScaleSelectionList.class);
				intent.putExtra("From", 1);
				intent.putExtra("device", deviceSBF73);
				checkBleLocationStartAddedDeviceNextScreen(intent);
			} else {
				showMessage(R.string.Ble_Not_Supported);
			}
			//Add device
		} else if (getResources().getString(R.string.Settings_lbl_AddDevice).equals(clickedItem)) {
			// Opening the add-device list needs no BLE check, unlike the paired-device branches
			// above.
			Intent intent_deviceInfo = new Intent(getActivity(), ActivityMyDevicesCategory.class);
			intent_deviceInfo.putExtra("deviceScreenClass", Enumeration.DeviceScreenClass.OtherScreen.getDeviceClass());
			startActivity(intent_deviceInfo);

			//Target
		} else if (getResources().getString(R.string.Settings_lbl_Target).equals(clickedItem)) {
			Constants.activityContext = getActivity();
			startActivity(new Intent(getActivity(), TargetSettingScreen.class));

			//Languages
		} else if (getResources().getString(R.string.Settings_lbl_Languages).equals(clickedItem)) {
			Constants.activityContext = getActivity();
			startActivity(new Intent(getActivity(), LanguageSelectionScreen.class));

			//Unit Selection
		} else if (getResources().getString(R.string.Settings_lbl_UnitSelection).equals(clickedItem)) {
			Constants.activityContext = getActivity();
			startActivity(new Intent(getActivity(), UnitSelectionScreen.class));

			//Date Format
		} else if (getResources().getString(R.string.Settings_lbl_DateFormat).equals(clickedItem)) {
			Constants.activityContext = getActivity();
			startActivity(new Intent(getActivity(), DateFormatSelectionScreen.class));

			//Time Format
		} else if (getResources().getString(R.string.Settings_lbl_TimeFormat).equals(clickedItem)) {
			Constants.activityContext = getActivity();
			startActivity(new Intent(getActivity(), TimeFormatSelectionScreen.class));

			//First day of week
		} else if (getResources().getString(R.string.Settings_lbl_FirstDayOfWeek).equals(clickedItem)) {
			Constants.activityContext = getActivity();
			startActivity(new Intent(getActivity(), FirstDayofWeekSelectionScreen.class));

			//Synchronization
		} else if (getResources().getString(R.string.SynchronizationDetail_lbl_Automatic).equals(clickedItem)) {

			if (!haveInternet()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle(R.string.Alert_Header);
				alertDialogBuilder.setMessage(R.string.Warning_NoInternet).setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				// Skips the cast and the launch when the fragment is no longer attached to an
				// activity.
				if (getActivity() != null) {
					// The cast assumes this fragment is hosted by TabbedActivity. The sync timer
					// is stopped before the settings screen opens, and the result comes back on
					// request code AUTOMATIC_SYNC to the activity, not to this fragment.
					TabbedActivity activity = (TabbedActivity) getActivity();
					activity.stopSyncTimer(false);
					Intent syncScreen = new Intent(getActivity(), SynchronizationSettings.class);
					getActivity().startActivityForResult(syncScreen, RequestIdentifier.AUTOMATIC_SYNC);
				}

			}
			//Logout
		} else if (getResources().getString(R.string.lbl_Logout).equals(clickedItem)) {

			// Logout is handled here directly. Delete account, the other row in this section,
			// exists only for non-guests.
			logoutUser();
		} else if (getResources().getString(R.string.alert_delete_account).equals(clickedItem)) {
			if (!haveInternet()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle(R.string.Alert_Header);
				alertDialogBuilder.setMessage(R.string.Warning_NoInternet).setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				// Deletion goes through a confirmation dialog first. Only the OK button starts
				// AccountDeleteTask.
				accountDeletionConfirmationDialog();
			}

			// Sign Up to cloud
		} else if (getResources().getString(R.string.Settings_lbl_SignUpToCloud).equals(clickedItem)) {
			if (!haveInternet()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle(R.string.Alert_Header);
				alertDialogBuilder.setMessage(R.string.Warning_NoInternet).setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				// true makes a successful version check show the new-user or existing-user cloud
				// dialog instead of the password screen.
				isSignUpToCloud = true;
				checkSyncVersionTask = new CheckSyncVersion();
				checkSyncVersionTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Item order matters. The security item is index 1 for guests, who have no account item, and
	 * index 2 otherwise. openCodeLockDialog relies on these fixed indexes.
	 */
	private void getProfileSettingsList() {

		profileSettingsItemList.clear();
		ListItem listItem = new ListItem();

		//Profile
		listItem.text = getResources().getString(R.string.Settings_lbl_General);
		// General is always item 0, so the account and security rows start at index 1.
		profileSettingsItemList.add(listItem);

        //Account settings
        if (!Constants.IS_GUEST) {
            listItem = new ListItem();
            listItem.text = getResources().getString(R.string.Settings_lbl_AccountSettings);
            profileSettingsItemList.add(listItem);
        }

        //Security
        listItem = new ListItem();
        listItem.text = getResources().getString(R.string.lbl_Security);
        // Also refreshes the isSafeLoginActivated field, which openCodeLockDialog reads to decide
        // between setting and removing the PIN.
        isSafeLoginActivated = isSafeLoginActivated();
        // selected mirrors the stored PIN state, so the switch is drawn checked when a PIN exists
        // and unchecked otherwise.
        if (isSafeLoginActivated) {
            listItem.selected = true;
        } else {
            listItem.selected = false;
        }
        profileSettingsItemList.add(listItem);
    }


    /**
     * Rebuilds the paired-device items. The SAS75 entry comes from the in-memory activity sensor
     * settings, which need a non-empty MAC address. The others come from the trusted devices in
     * the database. "Add device" is always last.
     */
    private void getMyDevicesList(String methodName) {

        myDevicesItemList.clear();
        // Runs first so that displayedDevices and the Device fields are fresh before any label is
        // chosen.
        showSelectedDevices(methodName+" getMyDevicesList");

        //add activity sensor settings
        if (Constants.currentUserActivitySensorSettings.getMacAddress() != null
                && !Constants.currentUserActivitySensorSettings.getMacAddress().equals("")) {
            // A trusted SAS75 database row alone adds no row here. Only a non-empty MAC address in
            // the in-memory settings does.
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SAS75);
            myDevicesItemList.add(listItem);
        }

        // displayedDevices is set by showSelectedDevices just above, so it is never null at this
        // point.
        if (displayedDevices.contains("SBF70")) {
            // Rows follow this fixed order, SBF70, SBM37, SBM67, SBC53, SBF72, SBF73, not the
            // DeviceID order of the query. A name returned twice still adds only one row.
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SBF70);
            myDevicesItemList.add(listItem);
        }

        if (displayedDevices.contains("SBM37")) {
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SBM37);
            myDevicesItemList.add(listItem);
        }

        if (displayedDevices.contains("SBM67")) {
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SBM67);
            myDevicesItemList.add(listItem);
        }
        if (displayedDevices.contains("SBC53")) {
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SBC53);
            myDevicesItemList.add(listItem);
        }
        if (displayedDevices.contains("SBF72")) {
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SBF72);
            myDevicesItemList.add(listItem);
        }
        if (displayedDevices.contains("SBF73")) {
            ListItem listItem = new ListItem();
            listItem.text = getResources().getString(R.string.DeviceList_Device_SBF73);
            myDevicesItemList.add(listItem);
        }

        // Add device is appended whatever was found, so this section is never empty and its header
        // always has a row below it.
        ListItem listItemAddDevice = new ListItem();
        listItemAddDevice.text = getResources().getString(R.string.Settings_lbl_AddDevice);
        myDevicesItemList.add(listItemAddDevice);
    }

	private void getSystemSettingsList() {

		// The six system rows are fixed. Each label needs a matching branch in
		// startActivity(String), or tapping it does nothing.
		systemSettingsItemList.clear();
        //Target
        ListItem listItem = new ListItem();
		listItem.text = getResources().getString(R.string.Settings_lbl_Target);
		systemSettingsItemList.add(listItem);

        //Languages
        listItem = new ListItem();
        listItem.text = getResources().getString(R.string.Settings_lbl_Languages);
        systemSettingsItemList.add(listItem);

        //Units
        listItem = new ListItem();
        listItem.text = getResources().getString(R.string.Settings_lbl_UnitSelection);
        systemSettingsItemList.add(listItem);

        //Date Format
        listItem = new ListItem();
        listItem.text = getResources().getString(R.string.Settings_lbl_DateFormat);
        systemSettingsItemList.add(listItem);

        //Time Format
        listItem = new ListItem();
        listItem.text = getResources().getString(R.string.Settings_lbl_TimeFormat);
        systemSettingsItemList.add(listItem);

        //First Day Of Week
        listItem = new ListItem();
        listItem.text = getResources().getString(R.string.Settings_lbl_FirstDayOfWeek);
        systemSettingsItemList.add(listItem);
	}

	private void getSynchronizationList() {

		synchronizationItemList.clear();
        ListItem listItem = new ListItem();
		listItem.text = getResources().getString(R.string.SynchronizationDetail_lbl_Automatic);
		synchronizationItemList.add(listItem);
	}

	private void getLogoutList() {

		logoutItemList.clear();
        ListItem listItem = new ListItem();
		listItem.text = getResources().getString(R.string.lbl_Logout);
		logoutItemList.add(listItem);
        // Logout comes first in this section. Only non-guests also get the delete account row
        // after it.
        if (!Constants.IS_GUEST) {
            listItem = new ListItem();
            listItem.text = getResources().getString(R.string.alert_delete_account);
            logoutItemList.add(listItem);
        }
    }

	private void getregisterOnlineList() {

		// Built for every user. The section loop decides whether this list is shown, which happens
		// only for a guest with an empty FINAL_IDENTIFIER.
		registerOnlineItemList.clear();
        ListItem listItem = new ListItem();
		listItem.text = getResources().getString(R.string.Settings_lbl_SignUpToCloud);
		registerOnlineItemList.add(listItem);
	}

	private void getAppVersionList() {
		appVersionItemList.clear();
		ListItem listItem = new ListItem();

		// If the package lookup fails, appVersion keeps its previous value, which starts as empty.
		// The label then shows only the prefix text.
		try {
			appVersion = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			log.error(TAG, "getAppVersionList() "+e);
		}

		listItem.text = getString(R.string.app_version_text)+appVersion;
		appVersionItemList.add(listItem);
	}

	/**
	 * One row of a section. selected is used only by the security row, to drive its switch.
	 */
	private class ListItem {
		public String text;
		public boolean selected;
	}

	/**
	 * Holds a row's views in the view's tag. Rows are inflated fresh on every call, so the tag is
	 * set and read back within the same getView.
	 */
	private class ViewHolder {
		public TextView txtListItem;
		public Switch switchControll;
	}

	/**
	 * Must be called on the UI thread. CheckSyncVersion calls it from onPostExecute, while
	 * background code uses showAlert instead.
	 */
	private void showError(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.Alert_Header);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.Btn_Ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}



	/**
	 * Logout order matters. The per-user preference keys and the DB flag use Constants.USER_ID, so
	 * they must be cleared before USER_ID is reset to 0 below.
	 */
	private void logoutUser() {
		// The keys carry USER_ID as a suffix, so for user 5 the keys AccessToken_5 and
		// SyncIntervalTime_5 are removed, each through its own apply().
		synchronizationPreferences.edit()
				.remove("AccessToken_" + Constants.USER_ID).apply();
		synchronizationPreferences
				.edit()
				.remove("SyncIntervalTime_" + Constants.USER_ID).apply();
		AccessToken accessToken = new AccessToken();
		accessToken.setPdfExportStatisticsDate(getActivity());

		// Must run while USER_ID still names the leaving user, because its query and update select
		// that user's row.
		updateActiveUser();
		Constants.USER_ID = 0;
		Constants.PASSWORD = "";
		Constants.FIRST_NAME = "";
		Constants.LAST_NAME = "";
		Constants.DOB = "";
		Constants.HeightCM = 0;
		Constants.HeightFeet = 0;
		Constants.HeightInch = 0;
		Constants.IS_CLOUD = false;
		Constants.IS_GUEST = false;
		Constants.Gender = 0;
		Constants.APP_DEVICE_ID = null;
		// Resets the global display settings to fixed defaults for the next user.
		Constants.DATE_FORMAT = "MM.dd.yyyy";
		Constants.TIME_FORMAT = "24-hours";
		Constants.METRIC_FORMAT = "Imperial";
		// Device configurations and current device users are dropped, so the next login starts
		// without any of the leaving user's device state.
		Constants.BM75DeviceConfiguration=null;
		Constants.SBM67DeviceConfiguration=null;
		Constants.SBM37DeviceConfiguration=null;
		Constants.SBC53DeviceConfiguration=null;
		Constants.GL50DeviceConfiguration=null;
		Constants.currentBm75User=null;
		Constants.currentSBM67User=null;
		Constants.currentSBM37User=null;
		Constants.currentSBC53User=null;
		// Assigned a new empty object instead of being left null, because getMyDevicesList reads
		// its MAC address without a null check.
		Constants.currentUserActivitySensorSettings = null;
		Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
		Constants.currentDeviceId=0;
		Constants.isBluetoothDevicesAdded=false;
		Constants.isNfcDevicesAdded=false;
		// back to the welcome screen
		startActivity(new Intent(getActivity(),
				WelcomeScreenNew.class));
		// Starts the welcome screen before closing the tabbed host, so the task is not left
		// without an activity.
		ApplicationMgmt.closeTabbedActivity();
	}

	/**
	 * Clears IsLastActive for the current user so that this user is not picked as the last active
	 * user.
	 */
	private void updateActiveUser() {

		// The row is read only to confirm it exists. The update then uses the same UserId
		// condition, so at most that user's row changes.
		SQLiteDatabase tmpDb = DatabaseManager.getInstance().openDatabase();
		String selectUser = "Select * from User where UserId="
				+ Constants.USER_ID;
		Cursor cursorUser = tmpDb.rawQuery(selectUser, null);
		if (cursorUser != null) {
			if (cursorUser.getCount() != 0) {
				if (cursorUser.moveToFirst()) {
					ContentValues lastActiveValue = new ContentValues();
					lastActiveValue.put("IsLastActive", false);
					tmpDb.update("User", lastActiveValue, "UserId="
							+ Constants.USER_ID, null);
				}
			}
		}
		// cursorUser is closed even on the null path above. rawQuery does not return null, so that
		// check never skips the update.
		cursorUser.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * The PIN dialog has two modes. With no PIN set, a non-empty entry stores it. With a PIN set,
	 * the entry must match the stored PIN to clear it. The last argument tells the dialog which
	 * mode to use.
	 */
	private void openCodeLockDialog() {
		// The dialog shows at once, but its callbacks run later on the UI thread, after
		// onCheckedChanged has already stored the raw switch value in the row's item.
		new PinDialog(getActivity(), new PinDialog.PinDialogListener() {
			// Every OK press ends with manageUserHistory, whichever branch ran, so the User row is
			// queued for sync even when an empty or wrong PIN left it unchanged.
			@Override
			public void onOk(Dialog dialog, String text) {

				// The mode follows the cached field, not a fresh database read. The field was last
				// set by getProfileSettingsList or by an earlier dialog callback.
				if (!isSafeLoginActivated) {

					// An empty PIN is rejected and the dialog stays open with a toast.
					if (text.length() > 0) {

						Date date = new Date();
						long timeStamp = date.getTime();

						// The database is opened only after the PIN passes the empty check, and it
						// is closed before the dialog is dismissed.
						SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
						ContentValues codeLockContentValues = new ContentValues();
						codeLockContentValues.put("SafeLogin", true);
						codeLockContentValues.put("SafeLoginPIN", text);
						// The millisecond timestamp is stored as a double in UpdatedDate, for
						// example 1700000000000 becomes 1.7E12.
						codeLockContentValues.put("UpdatedDate", Double.parseDouble(String.valueOf(timeStamp)));
						database.update("User",codeLockContentValues, "UserId=" + Constants.USER_ID, null);

						// The shared Constants.isCodeLockActive flag and the cached field are kept
						// equal on both the set and the clear path.
						Constants.isCodeLockActive = true;
						isSafeLoginActivated = true;

						if (Constants.IS_GUEST){
                            // The security row is index 1 for guests and 2 for others, matching
                            // the order in getProfileSettingsList.
                            profileSettingsItemList.get(1).selected = isSafeLoginActivated;
                        }
                        else{
                            profileSettingsItemList.get(2).selected = isSafeLoginActivated;
                        }

						profileSettingsListAdapter.notifyDataSetChanged();
						adapter.notifyDataSetChanged();

						DatabaseManager.getInstance().closeDatabase();
						dialog.dismiss();
					} else {
						Toast.makeText(
								getActivity(),
								getString(R.string.SecurityPIN_Lbl_InvalidPIN),
								Toast.LENGTH_LONG).show();
					}

				} else {

					// Clearing reads the stored PIN again instead of trusting the cached field, so
					// the entry is checked against what the User row holds now.
					SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
					String sqlLogin = "Select SafeLoginPIN from User Where UserId="+Constants.USER_ID;
					Cursor cursor = database.rawQuery(sqlLogin, null);

					// If there is no row for USER_ID, all checks are skipped and the row keeps the
					// selected value the switch gave it before the adapters redraw.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
						// A null PIN column leaves the field as it was and only copies it to the
						// row. An empty string falls through with no change at all.
						if (pinNo != null) {
							if (pinNo.length() > 0) {
								// Only an exact match clears SafeLogin and blanks the stored PIN.
								// A wrong PIN keeps the switch on and leaves the dialog open.
								if (pinNo.equals(text)) {
									Date date = new Date();
									long timeStamp = date.getTime();
									ContentValues contentValues = new ContentValues();
									contentValues.put("SafeLogin", false);
									contentValues.put("SafeLoginPIN", "");
									contentValues.put("UpdatedDate", Double.parseDouble(String.valueOf(timeStamp)));
									database.update("User", contentValues, "UserId=" + Constants.USER_ID, null);

									Constants.isCodeLockActive = false;
									isSafeLoginActivated = false;
									if (Constants.IS_GUEST){
										profileSettingsItemList.get(1).selected =isSafeLoginActivated;
                                    }
									else{
										profileSettingsItemList.get(2).selected =isSafeLoginActivated;
                                    }

									dialog.dismiss();
								} else {
									isSafeLoginActivated = true;
									if (Constants.IS_GUEST){
                                        profileSettingsItemList.get(1).selected = isSafeLoginActivated;
                                    }
                                    else{
                                        profileSettingsItemList.get(2).selected = isSafeLoginActivated;
                                    }

									Toast.makeText(getActivity(), getString(R.string.SecurityPIN_Lbl_InvalidPIN),
											Toast.LENGTH_LONG).show();
								}
							}
						} else { // for null pin
								if (Constants.IS_GUEST){
                                    profileSettingsItemList.get(1).selected = isSafeLoginActivated;
                                }
                                else{
                                    profileSettingsItemList.get(2).selected = isSafeLoginActivated;
                                }
						}
					}
					// refresh the switch state
					profileSettingsListAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();
				}
				// queue the user record for synchronization
				manageUserHistory();
			}

			// Cancelling rereads the stored PIN and puts the switch back to match the database,
			// undoing the toggle the user made.
			@Override
			public void onCancel(Dialog dialog) {
				SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				String sqlLogin = "Select SafeLoginPIN from User Where UserId="+Constants.USER_ID;
				Cursor cursor = database.rawQuery(sqlLogin, null);

				// Unlike OK, cancel derives the switch from the PIN itself. A non-empty PIN means
				// on and an empty one means off, while a null PIN keeps the cached field.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
					if (pinNo != null) {
						if (pinNo.length() > 0) {
							isSafeLoginActivated = true;
							if (Constants.IS_GUEST){
                                profileSettingsItemList.get(1).selected = isSafeLoginActivated;
                            }
							else{
                                profileSettingsItemList.get(2).selected = isSafeLoginActivated;
                            }

						} else {
							isSafeLoginActivated = false;
							if (Constants.IS_GUEST){
                                profileSettingsItemList.get(1).selected = isSafeLoginActivated;
                            }
							else{
                                profileSettingsItemList.get(2).selected = isSafeLoginActivated;
                            }
						}
					} else {
						if (Constants.IS_GUEST){
                            profileSettingsItemList.get(1).selected = isSafeLoginActivated;
                        }
						else{
							profileSettingsItemList.get(2).selected = isSafeLoginActivated;
                        }
					}
				}
				// refresh the switch state
				profileSettingsListAdapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
				// The dialog is always dismissed here, whatever the stored PIN is, unlike OK,
				// which can leave it open.
				dialog.dismiss();
			}
		}, false, !isSafeLoginActivated).show();
	}

	/**
	 * Serializes the current User row to JSON, using the listed date formats and DeviceId as a
	 * string. It then inserts it into SynchronizationQueue for upload.
	 */
	private void manageUserHistory() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String selectUser = "Select * from User Where UserId="+Constants.USER_ID;
		Cursor cursorUser = db.rawQuery(selectUser, null);
		// Each entry has the form column@type@pattern for CommonDataHelper.getJSONString. DeviceId
		// carries an empty pattern because it is written as a String, not a DATE.
		String[] dateFormatUser = {"DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"DeviceId@String@"};
		String jsonDataUser = CommonDataHelper.getJSONString(getActivity(),
				cursorUser, dateFormatUser);
		ContentValues commitValuesUser = new ContentValues();
		commitValuesUser.put("UserId", Constants.USER_ID);
		commitValuesUser.put("TableName", "User");
		commitValuesUser.put("RecordData", jsonDataUser);
		// Each call adds one queue row. Nothing here removes earlier rows for the same user, so
		// repeated calls queue several copies.
		db.insert("SynchronizationQueue", null, commitValuesUser);
		cursorUser.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Queues the current user's Settings row in SynchronizationQueue for upload. Needs no view, so
	 * the re-queueing in Utilities calls it on a new instance.
	 */
	public void manageHistory() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// UserId is bound as a parameter, so the query text is the same for every user.
		Cursor cursor = db.rawQuery("Select * from Settings Where UserId=?", new String[]{String.valueOf(Constants.USER_ID)});
		ContentValues values = new ContentValues();
		values.put("UserId", Constants.USER_ID);
		values.put("TableName", "Settings");
		// Unlike manageUserHistory, no column format list is passed for the Settings row.
		values.put("RecordData", CommonDataHelper.getJSONString(getContext(), cursor));
		db.insert("SynchronizationQueue", null, values);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a language change every label is stale. Click routing compares labels, so the
		// lists and headers are rebuilt and the adapter is replaced instead of only being
		// refreshed.
		if (Constants.IS_LANGUAGE) {
			// Sets the locale before prepereItemList reads any label. IS_LANGUAGE is not cleared
			// in this method, so each resume rebuilds the whole list while it stays true.
			Utilities.setLocale(Constants.LANGUAGE, this.getActivity());
			this.prepereItemList("onResume");
			// rebuild the sections with the new language
			listView.setAdapter(null);
			adapter = new SeparatedListAdapter(getActivity());
			counter = 0;
			// This loop must map indexes exactly as the one in onActivityCreated does. If the two
			// differ, the first build and a rebuild after a language change show different
			// sections.
			for (String section : sectionList) {
				if (counter == 0)
					adapter.addSection(section, profileSettingsListAdapter);
				else if (counter == 1)
					adapter.addSection(section, myDevicesListAdapter);
				else if (counter == 2)
					adapter.addSection(section, systemSettingsListAdapter);
				else if (counter == 3) {
					if(!Constants.IS_GUEST)
						adapter.addSection(section, synchronizationListAdapter);
				} else if (counter == 4)
					adapter.addSection(section, logoutListAdapter);
				else if (counter == 5) {
					if (Constants.IS_GUEST && Constants.FINAL_IDENTIFIER.equals(""))
						adapter.addSection(section, registerOnlineListAdapter);
				} else if (counter == 6)
					adapter.addSection(section, appVersionListAdapter);
				counter++;
			}
			listView.setAdapter(adapter);
		} else {

			//update the selected devices
			getMyDevicesList("onResume");
			// Without a language change only the device section is rebuilt, for example when a
			// device became trusted while another screen was open. The other lists keep their
			// items.
			myDevicesListAdapter.notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true when the stored PIN is non-null and non-empty. It never sets the field to
	 * false, so a true from an earlier call stays until another method clears it.
	 */
	private boolean isSafeLoginActivated() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		String sqlLogin = "Select SafeLoginPIN from User Where UserId="+Constants.USER_ID;
		Cursor cursor = database.rawQuery(sqlLogin, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			if (cursor.getString(cursor.getColumnIndex("SafeLoginPIN")) != null &&
					cursor.getString(cursor.getColumnIndex("SafeLoginPIN")).length() != 0)
				isSafeLoginActivated = true;
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return isSafeLoginActivated;
	}

	//Retrieve already paired devices.
	public void showSelectedDevices(String methodName) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Only devices linked to the current user with IsTrusted = 1 are listed. A missing
		// IsTrusted counts as 0, and rows are ordered by DeviceID.
		String selectDevices = "SELECT Distinct D.DeviceID, D.DeviceName, "
				+ "D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D "
				+ "join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId"
				+ " Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID";


		Cursor cursor = db.rawQuery(selectDevices, null);

		// The new list replaces the old one before the cursor is read, so a query with no rows
		// leaves displayedDevices empty rather than null.
		displayedDevices = new ArrayList<String>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				while (!cursor.isAfterLast()) {

					// DeviceName is the only column that decides the list entry. The Device fields
					// also copy DeviceClassId, DeviceID and Unit from the same row.
					String device = cursor.getString(cursor.getColumnIndex("DeviceName"));

					// Each recognised name fills its Device field. If a name repeats, the later
					// row overwrites the earlier one. Fields of devices that are no longer listed
					// keep their old objects.
					if (device.equals("SBF70")) {
						deviceSBF70 = new Device();
						deviceSBF70.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSBF70.setDeviceName(device);
						deviceSBF70.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSBF70.setDeviceUnit(cursor.getString(cursor
								.getColumnIndex("Unit")));
					}

					else if (device.equals("SAS75")) {
						deviceSAS75 = new Device();
						deviceSAS75.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSAS75.setDeviceName(device);
						deviceSAS75.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSAS75.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
					} else if (device.equals("SBM67")) {
						deviceSBM67 = new Device();
						deviceSBM67.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSBM67.setDeviceName(device);
						deviceSBM67.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSBM67.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
					} else if (device.equals("SBM37")) {
						deviceSBM37 = new Device();
						deviceSBM37.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSBM37.setDeviceName(device);
						deviceSBM37.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSBM37.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
					} else if (device.equals("SBC53")) {
						deviceSBC53 = new Device();
						deviceSBC53.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSBC53.setDeviceName(device);
						deviceSBC53.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSBC53.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
					} else if (device.equals("SBF72")) {
						deviceSBF72 = new Device();
						deviceSBF72.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSBF72.setDeviceName(device);
						deviceSBF72.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSBF72.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
					} else if (device.equals("SBF73")) {
						deviceSBF73 = new Device();
						deviceSBF73.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
						deviceSBF73.setDeviceName(device);
						deviceSBF73.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
						deviceSBF73.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
					}

					// Unknown device names are still added here. getMyDevicesList only shows the
					// names it checks for.
					displayedDevices.add(device);

					cursor.moveToNext();
				}
			}
		}

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Alert built from a string resource. The device branches use it for the
	 * Bluetooth-not-supported message.
	 */
	private void showMessage(int stringId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
		alertDialogBuilder.setTitle(R.string.Alert_Header);
		alertDialogBuilder.setMessage(stringId);
		alertDialogBuilder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * On Android 12+ the screen opens only when BLUETOOTH_CONNECT is granted and Bluetooth is on.
	 * Otherwise it asks for the nearby-device permission or for Bluetooth to be enabled.
	 */
	private void checkBleLocationStartAddedDeviceNextScreen(Intent intentNextScreen) {
		// Build.VERSION_CODES.S is API level 31. From that level on, BLUETOOTH_CONNECT is a
		// runtime permission checked by isNearByDeviceStatus.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if(isNearByDeviceStatus(getActivity())){
				log.debug("TabbedActivity: "+" onClick isNearByDeviceStatus permission on");
				if (isEnableBluetoothPermission(getActivity())) {
					// If isEnableBluetoothPermission starts the enable request here,
					// this.intentNextScreen is not set on this path. onActivityResult then
					// continues only if an earlier pre-12 call stored an intent.
					startActivity(intentNextScreen);
				}
			}else{
				log.debug("TabbedActivity: "+" onClick isNearByDeviceStatus ask permission");
				// Nothing is stored for a retry on this path. onRequestPermissionsResult continues
				// only if this.intentNextScreen was set earlier.
				nearByDeviceRequestPermission(getActivity());
			}
		}else{
			// Before Android 12 the host activity checks location. When it is refused, the intent
			// is kept so onRequestPermissionsResult can retry it.
			boolean permisionStatus = ((TabbedActivity)getActivity()).isBleLocationPermissionAllowed(this);
			if(permisionStatus){
				startActivity(intentNextScreen);
			}else{
				// The field keeps only the latest refused intent, so a later refused device tap
				// replaces it.
				this.intentNextScreen = intentNextScreen;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.info(TAG + " : onActivityResult - requestCode:" + requestCode + ", resultCode:" + resultCode + (intentNextScreen != null ? "" : ", intentNextScreen is null"));
		// All three conditions must hold. Another request code, a refused enable prompt or no
		// stored intent ends the flow without opening a screen. On success the whole check runs
		// again, so permissions are tested once more with Bluetooth on.
		if(requestCode == RequestIdentifier.ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK && intentNextScreen != null){
			checkBleLocationStartAddedDeviceNextScreen(intentNextScreen);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		log.info(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode);
		// Proceeds only when both arrays are non-empty and the same length. Only the first result
		// is checked, so for REQUEST_NEARBY_DEVICE that is BLUETOOTH_CONNECT.
		if (permissions != null && permissions.length != 0 && grantResults != null && grantResults.length != 0 && grantResults.length == permissions.length) {
			// 1: coarse location request
			if (requestCode == 1) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					log.info(TAG + " : coarse location permission granted" + (intentNextScreen != null ? "" : ", intentNextScreen is null"));
					if (intentNextScreen != null) {
						checkBleLocationStartAddedDeviceNextScreen(intentNextScreen);
					}
				} else {
					log.info(TAG + " : coarse location permission denied");
				}
			}

			// Both blocks retry with the same stored intent. The retry runs the full check again,
			// so if Bluetooth is still off the enable prompt follows.
			if (requestCode == RequestIdentifier.REQUEST_NEARBY_DEVICE) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					log.info(TAG + " : " + "cREQUEST_NEARBY_DEVICE permission granted" + (intentNextScreen != null ? "" : ", intentNextScreen is null"));
					if (intentNextScreen != null) {
						checkBleLocationStartAddedDeviceNextScreen(intentNextScreen);
					}
				} else {
					log.info(TAG + " : coarse location permission denied");
				}
			}
		} else {
			log.info(TAG + " : " + "onRequestPermissionsResult : permissions:" + (permissions != null ? Arrays.toString(permissions) : "is null") + ", grantResults:" + (grantResults != null ? Arrays.toString(grantResults) : "is null"));
		}
	}

	/**
	 * Adapter for one section's items. SeparatedListAdapter calls its three-argument getView with
	 * the section number. The ArrayAdapter getView that ListView would call is not overridden, and
	 * the view type methods keep their BaseAdapter defaults of one type, type 0.
	 */
	private class ListAdapter extends ArrayAdapter<ListItem> {

		private List<ListItem> data;
		private LayoutInflater inflater;

		public ListAdapter(@SuppressWarnings("SameParameterValue") Context context,
						   @SuppressWarnings("SameParameterValue") int textViewResourceId,
						   List<ListItem> objects) {
			super(context, textViewResourceId, objects);
			// data is the list object passed in, so rows always reflect the latest refill of that
			// list.
			data = objects;
			// Uses the fragment's activity rather than the context argument, so the fragment must
			// be attached when an adapter is built.
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * This overload is called by SeparatedListAdapter with the section index. Rows are not
		 * recycled; a new view is inflated on every call.
		 */
		public View getView(final int section,
							final int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// position is already relative to this section, because SeparatedListAdapter subtracts
			// the header and all earlier sections first.
			final ListItem item = data.get(position);

			// The security row is recognised by its label and gets a switch layout.
			if (item.text.equals(getResources().getString(R.string.lbl_Security))) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.list_item_new_with_switch,
						null);
				holder.txtListItem = (TextView) view
						.findViewById(R.id.txtItemTextNewWithSwitch);
                holder.switchControll = (Switch)view.findViewById(R.id.switch1);
                view.setTag(holder);

                holder = (ViewHolder) view.getTag();
                holder.txtListItem.setText(item.text);
                // setChecked runs before the listener is attached, so drawing the row never opens
                // the PIN dialog by itself.
                holder.switchControll.setChecked(item.selected);

                // Any toggle opens the PIN dialog. That dialog later resets selected from the
                // database, so the value set here is only temporary.
                holder.switchControll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        openCodeLockDialog();
                        item.selected = b;
                    }
                });
            } else if (section == 5 && position == 0) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_item_app_version, null);
			holder.txtListItem = (TextView) view
					.findViewById(R.id.txtItemTextNew);
			holder.txtListItem.setGravity(Gravity.RIGHT);
			holder.switchControll=null;
			view.setTag(holder);

			// Sets the item label
			holder = (ViewHolder) view.getTag();
			holder.txtListItem.setText(item.text);
			} else {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.list_item_new, null);
				holder.txtListItem = (TextView) view.findViewById(R.id.txtItemTextNew);
				holder.txtListItem.setGravity(Gravity.LEFT);
				holder.switchControll=null;
				view.setTag(holder);

				// Sets the item label
				holder = (ViewHolder) view.getTag();
				holder.txtListItem.setText(item.text);
			}
			return view;
		}

	}

	@Override
	public void onDestroyView() {
		// Dismisses the shared progress dialog and then cancels the tasks. A task cancelled while
		// running gets onCancelled instead of onPostExecute, so its dialogs and screen launches do
		// not run after the view is gone.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		cancelAsync(accountDeleteTask);
		cancelAsync(checkSyncVersionTask);
		super.onDestroyView();
	}

	private void cancelAsync(AsyncTask asyncTask) {
		try {
			// Only a RUNNING task is cancelled. A PENDING or FINISHED task is left as it is, and
			// any exception from the check is dropped.
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) asyncTask.cancel(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Flattens the sections into one list. Each section takes one header row followed by its
	 * items. For example, with sections of 3 and 2 items, position 0 is header A, 1 to 3 are A's
	 * items, 4 is header B, and 5 to 6 are B's items.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * Keyed by header text, in insertion order. Two sections with the same title would replace
		 * each other. A LinkedHashMap keeps the order in which sections were added.
		 */
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		/**
		 * Header titles in the same order as the sections map. getView finds a header by the
		 * section's position in the map's iteration.
		 */
		public final ArrayAdapter<String> headers;
		/**
		 * View type 0 marks headers. Item types start at 1, as laid out in getItemViewType.
		 */
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		/**
		 * headers.add and sections.put must stay paired, because getView indexes headers by the
		 * map's iteration order.
		 */
		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Returns a new list on each call. Example with sections of 3 and 2 items: position 5
		 * skips A's 4 rows, leaves 1 in B, and returns [1, B's item 0]. Position 4 lands on B's
		 * header and returns an empty list.
		 */
		public List<Object> getItem(int position) {
			int sectionnum = 0;

			List<Object> list = new ArrayList<Object>();

			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// This check runs after any earlier sections have been skipped, so position 0 here
				// means this section's header.
				if (position == 0)
					return list;
				if (position < size) {
					list.add(sectionnum);
					list.add(adapter.getItem(position - 1));
					return list;
				}

				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public int getCount() {

			// total together all sections, plus one for each section header
			int total = 0;
			// For a non-guest with no devices and no SAS75: profile 3, devices 1, system 6, sync
			// 1, logout 2 and version 1, each plus a header, gives 4+2+7+2+3+2 = 20 rows.
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {

			// assume that headers count as one, then total all sections
			int total = 1;
			// Each ListAdapter reports one type, so the total is one header type plus one per
			// section. Six sections give 7.
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {

			// Types are laid out by section. With one type per section, the first section's items
			// get 1, the second's get 2, and so on, because type moves past each section's type
			// count. A position past the end gets -1.
			int type = 1;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				// otherwise jump into next section
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return adapter.getView(sectionnum, position - 1, convertView, parent);

				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so the same row gets a different id when sections before it
			// are added or removed.
			return position;
		}

	}

	// result codes: SYNC_VERSION_MATCHED, SYNC_VERSION_NOT_MATCHED, or OTHER_ERROR when the request
	// failed
	private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground. The field is overwritten, so an older
			// dialog from the other task can no longer be reached through it.
			progressDialog = ProgressDialog.show(
					getActivity(),
					"",
					getString(R.string.login_dialog_desc)
			);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// A reply that contains a quoted Message key counts as a server error before any
				// boolean parsing. A null reply throws at contains and ends in OTHER_ERROR through
				// the catch.
				String result = CheckSyncVersionService.callWebErvice();

				if(result.contains("\"Message\""))
					return Synchronization.OTHER_ERROR;
				else{
					// Boolean.valueOf is true only for the text true in any letter case, so every
					// other reply, such as an empty body, counts as not matched.
					if (Boolean.valueOf(result))
						return Synchronization.SYNC_VERSION_MATCHED;
					else if (!Boolean.valueOf(result))
						return Synchronization.SYNC_VERSION_NOT_MATCHED;
					else
						return Synchronization.OTHER_ERROR;
				}
			} catch (Exception exception) {
				Log.e(TAG, "CheckSyncVersion", exception);
				log.error("CheckSyncVersion - ", exception);
				return Synchronization.OTHER_ERROR;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// progressDialog is shared with AccountDeleteTask. Whichever task showed a dialog most
			// recently owns this field.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Each of the three result values leads to exactly one alert or screen. Any other
			// value only closes the progress dialog.
			if (result == Synchronization.SYNC_VERSION_NOT_MATCHED) {
				showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
			//success
			} else if (result == Synchronization.SYNC_VERSION_MATCHED) {
				if (isSignUpToCloud) {
					custom = new Dialog(getActivity());
					custom.setTitle(getString(R.string.Settings_lbl_SignUpToCloud));
					custom.setContentView(R.layout.activity_clouddialog_screen);
					custom.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning false lets keys, including Back, be handled normally by
							// the dialog.
							return false;
						}
					});
					final RadioGroup rdgrp = custom.findViewById(R.id.radioGroupSignup);
					rdgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									RadioButton rdNewUser = rdgrp.findViewById(R.id.radioNewUser);
									RadioButton rdExisitingUser = rdgrp.findViewById(R.id.radioExistingUser);

									// Both choices set Constants.IS_CLOUD and close the dialog.
									// They differ only in the target screen and the User extra,
									// NEW_USER or EXISTING_USER.
									if (rdNewUser.isChecked()) {
										Constants.IS_CLOUD = true;

										custom.dismiss();
										Intent intent = new Intent(getActivity(), EmailInfoScreenNew.class);
										intent.putExtra(SIGNUP_CLOUD, SIGNUP_CLOUD);
										intent.putExtra("From", 1);
										intent.putExtra("User", NEW_USER);
										startActivity(intent);

									} else if (rdExisitingUser.isChecked()) {
										Constants.IS_CLOUD = true;
										custom.dismiss();
										Intent intent = new Intent(getActivity(), LogInScreenNew.class);
										intent.putExtra(SIGNUP_CLOUD, SIGNUP_CLOUD);
										intent.putExtra("From", 1);
										intent.putExtra("User", EXISTING_USER);
										startActivity(intent);
									}
								}
							}
					);

					custom.show();
				} else {
					// Account settings path: the host activity goes into
					// Constants.activityContext, as for the other settings screens, before the
					// password screen opens.
					Constants.activityContext = getActivity();
					Intent intent = new Intent(getActivity(), UpdatePasswordScreen.class);
					startActivity(intent);
				}
			} else if (result == Synchronization.OTHER_ERROR) {
				showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
			}

		}
	}


	/**
	 * Asks before deleting. The No button only dismisses, and since cancelable is left at the
	 * builder default, Back and outside taps also close it without deleting.
	 */
	private void accountDeletionConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.Confirm_Delete_Title));
		builder.setMessage(getString(R.string.Confirm_Delete_Desc));

		builder.setPositiveButton(getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				// A running earlier deletion is cancelled before a new one starts, so only one
				// request is in flight.
				cancelAsync(accountDeleteTask);
				accountDeleteTask = new AccountDeleteTask ();
				accountDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});

		builder.setNegativeButton(getString(R.string.btn_No), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();

		alert.show();

	}


	/**
	 * The deletion takes three steps: it gets a fresh access token, sends the delete request with
	 * it, and always expires that token in finally once it was valid.
	 */
	@SuppressLint("StaticFieldLeak")
	private class AccountDeleteTask extends AsyncTask<Void, Void, Enumeration.DeleteAccountResponse> {

		/**
		 * Per-task state. Each new task starts with ErrorSendMail and no valid user, so any status
		 * other than Valid returns ErrorSendMail.
		 */
		String responseData = "";
		Enumeration.DeleteAccountResponse deleteAccountResponse = Enumeration.DeleteAccountResponse.ErrorSendMail;
		/**
		 * Set only after a Valid status. It alone decides whether the finally block expires the
		 * token.
		 */
		boolean isUserValid = false;

		@Override
		protected void onPreExecute() {
			log.debug( "AccountDeleteTask Initiated");

			// A failure to show the dialog is only logged, and progressDialog then keeps whatever
			// it held before.
			try {
				progressDialog = ProgressDialog.show(
						getActivity(),
						"",
						getString(R.string.login_dialog_desc)
				);
			} catch (Exception e) {
				log.error(TAG+" : AccountDeleteTask - onPreExecute() - "+e);
			}
		}

		@Override
		protected Enumeration.DeleteAccountResponse doInBackground(Void... params) {
			try {
				// The current token field goes into the request, so a second deletion attempt
				// sends the token kept from the first.
				responseData = GetAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(true, currentAccessToken));
				Gson gson = new Gson();
				AccessToken result = gson.fromJson(responseData, AccessToken.class);
				// Statuses other than Valid show an alert through showAlert, which posts to the UI
				// thread, and keep the ErrorSendMail result. onPostExecute then shows a second
				// failure alert.
				if (result.getUserStatus().equals("Valid")) {
					isUserValid = true;
					currentAccessToken = result.getAccessToken();

						Map<Object, Object> jsonBodyParams = new HashMap<Object, Object>();
						// The value sent as UserIpAddress is the ANDROID_ID, not a network
						// address.
						jsonBodyParams.put("UserIpAddress", Settings.Secure.getString(getActivity().getContentResolver(),
								Settings.Secure.ANDROID_ID));
						jsonBodyParams.put("PlatForm", "Android");

					String url = "https://api.example/BHMCWebAPI/user/delete/submitRequest";


					CallRestAPIService service = new CallRestAPIService();
						String responseString = service.callWebService(url, jsonBodyParams,
							currentAccessToken, 0, false);
						log.info(TAG + " : HM pro sync request's Response: " + responseString);
						// The reply is parsed as a JSON object. A reply that is not an object
						// throws and ends in SYNCHRONIZATION_UNSUCCESSFUL through the catch.
						JSONObject responseObject = new JSONObject(responseString);
					if (responseObject.has("IsSendMail")) {
						boolean isError = responseObject.getBoolean("IsSendMail");
						// Success is when IsSendMail equals the enum's value. A missing field
						// counts as failure.
						if (isError == Enumeration.DeleteAccountResponse.IsSendMail.getValue()) {
							log.info(TAG + "Detailed Logs : Synchronization : HM pro sync request Successful");
							deleteAccountResponse = Enumeration.DeleteAccountResponse.IsSendMail;
						}else {
							deleteAccountResponse = Enumeration.DeleteAccountResponse.ErrorSendMail;
						}
					}else{
						deleteAccountResponse = Enumeration.DeleteAccountResponse.ErrorSendMail;

					}
				}
					else if (result.getUserStatus().equals("Deleted")) {
						showAlert(getResources().getString(R.string.ServerRequest_Msg_Failed));
					} else if (result.getUserStatus().equals("InValid")) {
						showAlert(getResources().getString( R.string.ServerRequest_Msg_Failed));
					} else if (result.getUserStatus().equals("Locked")) {
						showAlert(getResources().getString( R.string.ServerRequest_Msg_Failed));
					}
			} catch (Exception ex) {
				log.error(TAG + " DeleteAccountResponse " + Log.getStackTraceString(ex));
				// Exceptions from the token request, the parsing, the status check or the delete
				// call all end here and replace any earlier result.
				deleteAccountResponse = Enumeration.DeleteAccountResponse.SYNCHRONIZATION_UNSUCCESSFUL;
			} finally {
				// Runs after both the normal path and the catch. Errors from expiring the token
				// are only logged and do not change the returned result.
				if (isUserValid) {
					try {
						String expireTokenResponse = ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
						log.info(TAG + " DeleteAccountResponse Expired Access Token: Success"
								+ " : expireTokenResponse : " + expireTokenResponse);
					} catch (Exception e) {
						log.error(TAG + " DeleteAccountResponse Expired Access Token error:" + e.getMessage());
					}
				}
			}
			// Returned after finally, so the expiry call has finished before onPostExecute runs.
			return deleteAccountResponse;
		}

		@Override
		protected void onPostExecute(final Enumeration.DeleteAccountResponse deleteAccountResponse) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Only IsSendMail counts as success. ErrorSendMail and SYNCHRONIZATION_UNSUCCESSFUL
			// both show the failure message.
			if (deleteAccountResponse == Enumeration.DeleteAccountResponse.IsSendMail) {
				String message=getResources().getString(R.string.Delete_Email_Confirmation);
				showAlert(message);
			}else{
				showAlert(getResources().getString(R.string.ServerRequest_Msg_Failed));
			}
		}

	}

	private void showAlert(final String message) {

		// Posts the alert to the UI thread, so doInBackground can call it as well as
		// onPostExecute. getActivity is read on the calling thread, so the fragment must still be
		// attached.
		getActivity().runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Alert_Header);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.Btn_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        });

	}

	public boolean isEnableBluetoothPermission(Activity activity) {
		// The one-argument form always allows the enable prompt when Bluetooth is off.
		return isEnableBluetoothPermission(activity, false);
	}

	/**
	 * Returns false when Bluetooth is off or unavailable. Unless onlySatus is set, it also asks
	 * the user to turn it on, with the result arriving on request code ENABLE_BLUETOOTH. When BLE
	 * is not supported it returns true without any check.
	 */
	public boolean isEnableBluetoothPermission(Activity activity, Boolean onlySatus) {
		try {
			if(btPermissionStatus(activity)){
				// getAdapter returns null on a device without Bluetooth, and that case is handled
				// the same as Bluetooth being off.
				BluetoothAdapter bluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				if (bluetoothAdapter==null || !bluetoothAdapter.isEnabled()) {
					// Bluetooth is not on
					if (!onlySatus) {
						// Set before the system prompt opens, whatever the user then chooses.
						Constants.isBluetoothOpenedRecently = true;
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						activity.startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
					}
					// false means the caller must wait, and
					// checkBleLocationStartAddedDeviceNextScreen then does not open the screen.
					return false;
				}
			}
		} catch (Exception e) {
			log.error(TAG+" nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
			return false;
		}
		return true;
	}

	/**
	 * Checks only whether the device reports BLE support; no permission is tested. An exception
	 * leaves the result false.
	 */
	public boolean btPermissionStatus(Activity activity) {
		boolean status = false;
		try {
			if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				status = true;
			}
		} catch (Exception e) {
			log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
		}
		return status;
	}

	public void nearByDeviceRequestPermission(Activity activity) {
		try {
			// Requests both permissions under REQUEST_NEARBY_DEVICE, which
			// onRequestPermissionsResult listens for.
			activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, RequestIdentifier.REQUEST_NEARBY_DEVICE);
		} catch (Exception e) {
			log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
		}
	}

	/**
	 * A null activity or an exception gives false, which makes the caller request the
	 * nearby-device permissions.
	 */
	public boolean isNearByDeviceStatus(Activity activity) {
		boolean status = false;
		try {
			if (activity != null) {
				// Only BLUETOOTH_CONNECT is checked. BLUETOOTH_SCAN is requested but not tested
				// here.
				if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			log.error(TAG + " isNearByDeviceStatus - error:" + Log.getStackTraceString(e));
		}
		return status;
	}
}
