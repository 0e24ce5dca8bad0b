/*
 * Activity for setting a scale user's initials and activity level (1 to 5), either creating a new
 * user on the scale or editing one already stored there. onCreate reads the "mode" extra. In
 * EXISTING mode it shows the shared Constants.currentSBF73User and writes any changed profile
 * values to the scale on back press. In APP_USER mode the Next button picks a uuid: from a deleted
 * user, the local database, a local range scan, or a server lookup through two chained AsyncTasks.
 * It then calls createUser, and the scale's replies arrive as bus events: a create response
 * triggers a user-data write, and the initials-written event opens the allocation screen. One
 * progress dialog with a 10-second timeout is shared by these steps, and a disconnect event closes
 * this screen and related ones.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetMaxUUIDfromUserDevicesService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.CreateNewUserResponse;
import com.dalnenor.bleapi.events.InitialsWriteSuccessfully;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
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

/**
 * The activity acts as its own listener for seekbar changes, touches on the seekbar, the Next
 * button and edits to the initials field.
 */
public class SBF73UserSettings extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
View.OnTouchListener, View.OnClickListener, TextWatcher
{

	private static final String TAG = SBF73UserSettings.class.getSimpleName();
	private Logger log = null;
	private BleApi mBleApi = null;
	private SeekBar sbActivityLevel = null;
	private TextView tvActivityLevelDesc = null;
	private int activityLevel = 0;
	/**
	 * Stays -1 when the intent has no "mode" extra, so neither branch in onCreate or
	 * onNextMenuClicked acts.
	 */
	private int mode = -1;
	/**
	 * Only passed on unchanged to the allocation screen as the "From" extra.
	 */
	private int from = 0;
	private LinearLayout llSbfInitials;
	public static final int EXISTING = 0;
	public static final int APP_USER = 1;
	public static final int SCALE_USER = 2;
	/**
	 * Replaced in both modes by Constants.currentSBF73User, so every setter below changes that
	 * shared object, not a private copy.
	 */
	private DeviceClientDetails currentUser = new DeviceClientDetails();
	private DeviceDataHelper deviceDataHelper = null;
	private UserDataHelper userDataHelper = null;
	/**
	 * Null or with uuid 0 when no deleted user exists for this device configuration; both cases
	 * are treated as "nothing to reuse".
	 */
	private DeviceClientDetails deletedUser = new DeviceClientDetails();
	private String currentAccessToken = "";
	/**
	 * Written by GetMaxUuidTask on its background thread and read in its onPostExecute; an empty
	 * string means no uuid was obtained.
	 */
	private String uuidReceivedFromServer = "";
	/**
	 * Created lazily and reused, so createUser and CheckSyncVersion show and dismiss the same
	 * dialog instance.
	 */
	private ProgressDialog progressDialog = null;
	private EditText etInitials;
	private boolean isFirstResponse = true;
	private SharedPreferences synchronizationPreferences = null;
	/**
	 * Created when the activity is constructed, so the timeout runnable posted to it runs on the
	 * main thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Initials as loaded into the field, kept so onBackPressed can detect an edit; the comparison
	 * ignores case.
	 */
	private String oldInitials = "";
	private TextView indicatorText1, indicatorText2, indicatorText3,
			indicatorText4, indicatorText5;
	private Button btnCommonSbf73;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbf72_user_settings);

		Bundle bundle = getIntent().getExtras();
		// mode and From are read only together, and only when "mode" is present.
		if (bundle.containsKey("mode"))
		{
			mode = bundle.getInt("mode");
			from = bundle.getInt("From");
		}

		log = LoggerFactory.getLogger(SBF73UserSettings.class);

		// Create objects
		deviceDataHelper = new DeviceDataHelper(this);
		userDataHelper = new UserDataHelper();

		// Get control references
		sbActivityLevel = (SeekBar) findViewById(R.id.sbActivityLevel);
		tvActivityLevelDesc = (TextView) findViewById(R.id.tvActivityLevelDesc);

		// If the scale is not connected, the disconnect handler posts a finish; the rest of
		// onCreate still runs first.
		if(!BluetoothLeApi.isSBF73Connected){
			onDeviceDisconnected(new SBF73DeviceDisconnected());
		}

		indicatorText1 = (TextView) findViewById(R.id.tv1);
		indicatorText2 = (TextView) findViewById(R.id.tv2);
		indicatorText3 = (TextView) findViewById(R.id.tv3);
		indicatorText4 = (TextView) findViewById(R.id.tv4);


		indicatorText5 = (TextView) findViewById(R.id.tv5);

		btnCommonSbf73 = (Button) findViewById(R.id.btnCommonSbf72);
		llSbfInitials = (LinearLayout) findViewById(R.id.llSbfInitials);
		llSbfInitials.setVisibility(View.VISIBLE);

		etInitials = (EditText) findViewById(R.id.etInitials);
		etInitials.addTextChangedListener(this);

		// Hook listeners
		sbActivityLevel.setOnSeekBarChangeListener(this);

		sbActivityLevel.setOnTouchListener(this);

		// Set the default value
		sbActivityLevel.setMax(4); // Must
		sbActivityLevel
		.setProgress(2);

		// Set seekbar background color
		sbActivityLevel
		.getProgressDrawable()
		.setColorFilter(
				getResources().getColor(
						R.color.scale_settings_activity_selection_seekbar),
						PorterDuff.Mode.SRC_IN);

		// Set seekbar thumb color
		sbActivityLevel
		.getThumb()
		.setColorFilter(
				getResources().getColor(
						R.color.scale_settings_activity_selection_seekbar),
						PorterDuff.Mode.SRC_IN);

		// Holds the per-user access token and sync interval used by GetMaxUuidTask.
		synchronizationPreferences = getSharedPreferences("Synchronization",MODE_PRIVATE);
		try {
			mBleApi = BleApi.getInstance(this) ;
			mBleApi.setScaleDataTransferMode(1);
		} catch (BleNotEnableException e) {
			log.error("Ble feature is not enabled.", e) ;
			e.printStackTrace() ;
		} catch (BleNotSupportedException e) {
			log.error("Ble feature is not supported.", e) ;
			e.printStackTrace() ;
		}
		log.info("onCreate - mode:"+ mode+", from:"+from) ;

		// Must run before the mode branches, which copy Constants.DOB, HeightCM and Gender into
		// currentUser, and before createUser parses Constants.DOB.
		checkAndUpdateDOBValue() ;

		if (mode == EXISTING)
		{
			// Shows the stored initials and level; changes are sent to the scale only in
			// onBackPressed.
			currentUser = Constants.currentSBF73User;
			setValues();
			btnCommonSbf73.setVisibility(View.GONE);

		} else if (mode == APP_USER)
		{
			btnCommonSbf73.setVisibility(View.VISIBLE);
			btnCommonSbf73.setOnClickListener(this);

			// Reuse the values of a previously deleted user on this device, if any
			deletedUser = deviceDataHelper
					.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration
							.getId());

			// The user the scale layer stores once it is on the scale (its uuid and offline mark set below).
			currentUser = Constants.currentSBF73User;
			// A uuid above 0 marks a reusable slot. Its initials and level prefill the screen, and
			// setValues moves the seekbar, which through onProgressChanged also updates
			// currentUser's level.
			if (deletedUser != null && deletedUser.getUuid() > 0)
			{
				currentUser.setInitial(deletedUser.getInitial());
				currentUser.setActivityLevel(deletedUser.getActivityLevel());
				currentUser.setUuid(deletedUser.getUuid());
				setValues();
			}

			currentUser.setGender(Constants.Gender);
			currentUser.setHeight(Constants.HeightCM);
			currentUser.setDob(Constants.DOB);
			Log.d("DOB", "Create->" + currentUser.getDob());
			currentUser.setDeviceClientRelationshipId(Constants.SBF73DeviceConfiguration
					.getId());

			// Reads the seekbar after any prefill, e.g. progress 2 gives level 3.
			currentUser.setActivityLevel(sbActivityLevel.getProgress() + 1);

		}

		displayToolbar() ;

		// Lets ApplicationMgmt reach this instance, as the disconnect handler does for the related
		// screens.
		ApplicationMgmt.setSbf73UserSettings(this) ;
	}

	private void displayToolbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar) ;
		toolbar.setVisibility(View.VISIBLE) ;
		toolbar.setTitle("");
		final ImageView infoView = (ImageView) toolbar.findViewById(R.id.ivInfo) ;
		infoView.setVisibility(View.GONE) ;
		final TextView saveView = (TextView) toolbar.findViewById(R.id.tvSave) ;
		saveView.setVisibility(View.GONE) ;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnCommonSbf72:
			isFirstResponse = true;
			onNextMenuClicked();
			break;
		}
	}



	/**
	 * Chooses the uuid in this order: a deleted user's uuid; for guests or offline users, a
	 * locally computed one; online, the stored uuid or one fetched from the server.
	 */
	private void onNextMenuClicked()
	{
		if (mode == EXISTING)
		{


		} else if (mode == APP_USER)
		{
			if (deletedUser != null && deletedUser.getUuid() > 0)
			{

				createUser(deletedUser.getUuid());
			} else
			{
				long uuid = 0;
				// Returns 0 when this user has no uuid stored locally.
				int userUuid = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
				if (Constants.IS_GUEST)
				{
					if (userUuid == 0)
					{
						boolean isNotFound = true;
						// The loop body runs one pass over the users in list order, moving uuid
						// just past any uuid in [uuid, 999). Example: users 101 then 105 give 102,
						// then 106.
						uuid = 101;
						while (isNotFound)
						{
							for (DeviceClientDetails clientDeviceDetails : Constants.SBF73DeviceConfiguration
									.getUsersOnDevices())
							{
								if (clientDeviceDetails.getUuid() >= uuid
										&& clientDeviceDetails.getUuid() < 999)
								{
									uuid = clientDeviceDetails.getUuid();
									uuid++;
								}
							}
							break;
						}
					} else
					{
						// Starts from the stored uuid and steps past each user whose uuid equals
						// the current value, in list order. Example: stored 5 with users 5 then 6
						// gives 7.
						uuid = userUuid;
						for (DeviceClientDetails clientDeviceDetails : Constants.SBF73DeviceConfiguration
								.getUsersOnDevices())
						{
							if (clientDeviceDetails.getUuid() == uuid)
							{
								uuid++;
							}
						}
					}
					currentUser.setOfflineUser(true);
					createUser(uuid);
				} else
				{
					// Online, a stored uuid is used as is; only a user without one goes through
					// the server sync-version check and max-uuid lookup.
					boolean haveInternet = haveInternet();
					if (haveInternet)
					{
						// online registered user
						if (userUuid == 0)
						{
							currentUser.setOfflineUser(false);
							CheckSyncVersion crossCheckSynchronizationTask = new SBF73UserSettings.CheckSyncVersion();
							crossCheckSynchronizationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
						} else
						{
							createUser(userUuid);
						}
					} else
					{
						// offline registered user
						boolean isNotFound = true;
						if (userUuid == 0)
						{

							// The same single pass as the guest case, but starting at 1001 and
							// bounded below 9999.
							uuid = 1001;
							while (isNotFound)
							{
								for (DeviceClientDetails clientDeviceDetails : Constants.SBF73DeviceConfiguration
										.getUsersOnDevices())
								{
									if (clientDeviceDetails.getUuid() >= uuid
											&& clientDeviceDetails.getUuid() < 9999)
									{
										uuid = clientDeviceDetails.getUuid();
										uuid++;
									}
								}
								break;
							}
						} else
						{
							uuid = userUuid;
							for (DeviceClientDetails clientDeviceDetails : Constants.SBF73DeviceConfiguration
									.getUsersOnDevices())
							{
								if (clientDeviceDetails.getUuid() == uuid)
								{
									uuid++;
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
	 * Opens the shared dialog and arms the 10-second timeout. Each call posts another timeout, and
	 * dismissProgress removes all of them.
	 */
	private void showSearchingProgressDialog(){
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			// set dialog message
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
		}
		progressDialog.show() ;

		// hide the dialog if the scale does not answer in time
		mHandler.postDelayed(hideProgressBarOnRequestTimeOut,10000L) ;
	}



	/**
	 * Fires only if nothing dismissed the dialog first; it dismisses without any retry or message.
	 */
	private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
		@Override
		public void run() {
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss() ;
			}
		}
	};


	/**
	 * Stores the uuid on the shared user, then asks the scale to create a user from the seekbar
	 * level and upper-cased initials. The result arrives later through onCreateNewUserResponse.
	 */
	private void createUser(long uuid)
	{
		try
		{
			showSearchingProgressDialog();

			currentUser.setUuid(uuid);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// Keeps the date part before the last "T", e.g. "1990-05-17T00:00:00.000" gives
			// "1990-05-17". A DOB without "T" throws, and the catch below logs it while the dialog
			// stays until its timeout.
			Date date = dateFormat.parse(Constants.DOB.substring(0, Constants.DOB.lastIndexOf("T")));
			Calendar calender = Calendar.getInstance();
			calender.setTime(date);
			int dobYear = calender.get(Calendar.YEAR);
			int dobMonth = calender.get(Calendar.MONTH);
			int dobDay = calender.get(Calendar.DAY_OF_MONTH);
			int gender = currentUser.getGender();
			mBleApi.creteNewUser(sbActivityLevel.getProgress()+1, "SBF73",
					etInitials.getText().toString().toUpperCase().trim()) ;
			log.debug(TAG+"SBF73 createUser process start") ;
		}
		catch (Exception e)
		{
			log.error("Error in createUser method", e) ;
		}

	}

	/**
	 * Passes mode and From on under the same keys onCreate reads; this activity stays on the back
	 * stack.
	 */
	private void moveToAllocationScreen()
	{


		Intent selectedScaleSettings = new Intent(SBF73UserSettings.this,
				SBF73UserAllocation.class);
		selectedScaleSettings.putExtra("mode", mode);
		selectedScaleSettings.putExtra("From", from);
		startActivity(selectedScaleSettings);

	}



	/**
	 * Levels 1..5 map back to progress 0..4. Setting the text runs afterTextChanged, which
	 * upper-cases the initials.
	 */
	private void setValues()
	{
		oldInitials = currentUser.getInitial();
		etInitials.setText(currentUser.getInitial());
		Log.d(TAG, "Current Activity Level:" + currentUser.getActivityLevel());
		sbActivityLevel.setProgress(currentUser.getActivityLevel() - 1);
	}
	@Subscribe
	public void onDeviceDisconnected(SBF73DeviceDisconnected mBodyFatScaleDeviceDisconnected){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress() ;
				ApplicationMgmt.closeSbf73UserManagement() ;
				ApplicationMgmt.closeSbf73SelectedScaleSettings() ;
				finish() ;
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared flag each time this screen comes to the front.
		BaseFragmentActivity.isRecreateUserFlow = false ;
		// A null result is handled as a disconnect, which closes the screen.
		mBleApi = checkConnectionStatus(this, "SBF73", mBleApi) ;

		if(mBleApi ==  null){
			onDeviceDisconnected(new SBF73DeviceDisconnected());
		}
		// Subscriptions are active only between onResume and onPause, so scale events that arrive
		// while paused are not handled here.
		BleApi.registerForNotifications(this) ;
	}

	@Override
	protected void onPause() {
		dismissProgress() ;
		// Dismissing first keeps the dialog and its timeout from outliving the visible screen.
		BleApi.unRegisterForNotifications(this) ;
		super.onPause();
	}

	/**
	 * Removes pending timeouts before dismissing, so a later timeout cannot act on a dialog shown
	 * again.
	 */
	private void dismissProgress(){
		if(mHandler !=null ){
			mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut) ;
		}

		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss() ;
		}
	}
	/**
	 * Runs for both user drags and programmatic setProgress calls, e.g. from setValues and
	 * onTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Increment the level to 1 value
		activityLevel = progress + 1;

		// An existing user's level is only updated from the seekbar in onBackPressed, which depends
		// on currentUser still holding the old level so it can detect a change.
		if (mode != EXISTING)
			currentUser.setActivityLevel(activityLevel);

		// Set the desciption
		setActivityLevelDescription(activityLevel);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * Snaps a touch to the nearest of the five levels using the positions of the five labels under
	 * the bar, each shifted by a fixed multiple of Constants.multiplicationFactor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				|| (event.getAction() == MotionEvent.ACTION_MOVE))
		{
			final float one = indicatorText1.getX();
			final float two = (indicatorText2.getX()
					+ (Constants.multiplicationFactor * 4));
			final float three = (indicatorText3.getX()
					+ (Constants.multiplicationFactor * 14));
			final float four = (indicatorText4.getX()
					+ (Constants.multiplicationFactor * 22));

			final float five = (indicatorText5.getX()
					+ (Constants.multiplicationFactor * 33));

			float x = event.getX();

			// Inside each gap, the half nearer the left label selects that label's level. Example:
			// one=0, two=100, x=40 is below 50, so progress 0.
			if ((x > one) && (x < two))
			{
				if (x - one < (two - one) / 2)
					sbActivityLevel.setProgress(0);
				else
					sbActivityLevel.setProgress(1);
			} else if ((x > two) && (x < three))
			{

				if (x - two < (three - two) / 2)
					sbActivityLevel.setProgress(1);
				else
					sbActivityLevel.setProgress(2);
			} else if ((x > three) && (x < four))
			{
				if (x - three < (four - three) / 2)
					sbActivityLevel.setProgress(2);
				else
					sbActivityLevel.setProgress(3);
			} else if ((x > four))
			{
				if (x - four < (five - four) / 2)
					sbActivityLevel.setProgress(3);
				else
					sbActivityLevel.setProgress(4);
			}
		}
		// Returning true consumes the touch, so the seekbar does not also drag its thumb; only the
		// snapping above moves it.
		return true;
	}

	private void setActivityLevelDescription(int activityLevel)
	{
		String desc = "";

		// Any value outside 1..5 leaves the description empty.
		switch (activityLevel)
		{
		case 1:
			desc = getResources().getString(
					R.string.DeviceSettings_lblActivityLevel1);
			break;

		case 2:
			desc = getResources().getString(
					R.string.DeviceSettings_lblActivityLevel2);
			break;

		case 3:
			desc = getResources().getString(
					R.string.DeviceSettings_lblActivityLevel3);
			break;

		case 4:
			desc = getResources().getString(
					R.string.DeviceSettings_lblActivityLevel4);
			break;

		case 5:
			desc = getResources().getString(
					R.string.DeviceSettings_lblActivityLevel5);
			break;
		}

		tvActivityLevelDesc.setText(desc);
	}

	private void showAlertMessage(String message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder
		.setTitle(getString(R.string.Alert_Header))
		.setCancelable(true)
		.setMessage(message)
		.setPositiveButton(getString(R.string.Ok), null);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Set on every finish, including the one triggered by a disconnect.
		Constants.IS_NEW_TASK = true;
	}

	@Override
	public void onBackPressed()
	{
		if (mode == EXISTING)
		{
			try
			{
				// Writes to the scale only if the level, DOB, height, gender or initials differ
				// from what currentUser holds. This is why onProgressChanged leaves an existing
				// user's level untouched.
				if ((sbActivityLevel.getProgress()+1) != currentUser.getActivityLevel() || 
						!currentUser.getDob().equals(Constants.DOB) || currentUser.getHeight() != Constants.HeightCM || currentUser.getGender() != Constants.Gender
						|| !oldInitials.equalsIgnoreCase(etInitials.getText().toString().toUpperCase().trim())) {

					currentUser.setInitial(etInitials.getText().toString().toUpperCase().trim());
					currentUser.setActivityLevel(sbActivityLevel.getProgress()+1);
					currentUser.setDob(Constants.DOB);
					// The DOB is parsed before the write, so a DOB not in this full format throws
					// and skips writeUserData. currentUser already holds the new values at that
					// point.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
					Date date = dateFormat.parse(currentUser.getDob());
					Calendar calender = Calendar.getInstance();
					calender.setTime(date);
					int dobYear = calender.get(Calendar.YEAR);
					int dobMonth = calender.get(Calendar.MONTH);
					int dobDay = calender.get(Calendar.DAY_OF_MONTH);
					// Sends the profile values and the shared user's database change increment, so
					// the scale can order this update.
					mBleApi.writeUserData(currentUser.getInitial(), Constants.HeightCM, Constants.Gender, sbActivityLevel.getProgress()+1, Constants.DOB, "SBF73", Constants.currentSBF73User.getDatabaseChangeIncrement()) ;
				}

			}
			catch(Exception e)
			{
				log.error(TAG+"SBF73 Error while updating user "+ e) ;
				e.printStackTrace();
			}
		} 
		else
		{
			// Outside EXISTING mode, going back only sets this flag for the screen being returned
			// to.
			Constants.isFromUserAllocation = true;
		}
		// Runs in every case, so a failed write never blocks leaving the screen.
		super.onBackPressed();
	}


	/**
	 * Checks with the server before a uuid is requested. The result codes are read only in this
	 * class's onPostExecute.
	 */
	private class CheckSyncVersion extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			if(progressDialog == null){
				progressDialog = new ProgressDialog(SBF73UserSettings.this);
				progressDialog.setTitle("");
				// set dialog message
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.login_dialog_desc));
			}

			progressDialog.show();
		}

		protected Integer doInBackground(Void... params)
		{
			int responseForSyncingCheck = 0;
			try
			{

				String responseSyncing = CheckSyncVersionService.callWebErvice();
				// A body containing a "Message" key is treated like a failed request.
				if(responseSyncing.contains("\"Message\""))
				{
					responseForSyncingCheck = 9;
				}
				else
				{
					// Boolean.valueOf is true only for "true" in any case, so every other body
					// gives 8.
					Boolean responseFromWebService = Boolean.valueOf(responseSyncing);
					if(responseFromWebService)
					{
						responseForSyncingCheck = 7;
					}
					else if(!responseFromWebService)
					{
						responseForSyncingCheck = 8;
					}
					else
					{
						responseForSyncingCheck = 9;
					}
				}
			}
			catch (Exception error)
			{
				Log.e(TAG, "CheckSyncVersion", error);
				log.error("CheckSyncVersion - ",error) ;
				responseForSyncingCheck = 9;

			}
			return responseForSyncingCheck;
		}

		protected void onPostExecute(Integer result)
		{

			// 8 and 9 dismiss the dialog and show an alert. 7 keeps it open while GetMaxUuidTask
			// runs, and that task dismisses it.
			if (result == 8)
			{
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss() ;
				}
				showAlertMessage(getResources().getString(R.string.Synchronization_Version_NotMatched));
			}
			else if(result == 7)
			{
				// This second request starts only after the sync-version check returns 7.
				new GetMaxUuidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
			}
			else if(result == 9)
			{
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss() ;
				}
				showAlertMessage(getResources().getString(R.string.ServerRequest_Msg_Failed));
			}

		}
	}

	/**
	 * Refreshes the access token, fetches the max uuid, then expires the token. Only the fetched
	 * string affects onPostExecute, not the returned code.
	 */
	private class GetMaxUuidTask extends AsyncTask<Long, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Long... arg0)
		{
			try
			{
				// Cleared first so a value from an earlier run cannot create a user after this run
				// fails.
				uuidReceivedFromServer = "";
				currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID , "");
				String jsonDataForAccessToken = Utilities.getAccessTokenJsonData(true, currentAccessToken);
				String jsonDataFromWebService = GetAccessTokenService.callWebErvice(jsonDataForAccessToken);

				Gson gson = new Gson();
				AccessToken accessTYoken = gson.fromJson(jsonDataFromWebService, AccessToken.class);



				// Only "Valid" reaches the uuid request. Each other status returns its own code,
				// and a missing status throws and ends at -1.
				if(accessTYoken.getUserStatus().equals("Valid"))
				{
					accessTYoken.setPdfExportStatisticsDate(SBF73UserSettings.this) ;

					if(!currentAccessToken.equals(accessTYoken.getAccessToken()))
					{
						// Stores the new token only when it differs from the saved one, and keeps
						// the field in step for the next two calls.
						synchronizationPreferences.edit().putString("AccessToken_"+ Constants.USER_ID, accessTYoken.getAccessToken()).commit();
						currentAccessToken = accessTYoken.getAccessToken();
					}
					synchronizationPreferences.edit().putInt("SyncIntervalTime_"+ Constants.USER_ID, accessTYoken.getSyncIntervalTime()).commit();

					String maxUuidResponse= GetMaxUUIDfromUserDevicesService.callWebErvice(currentAccessToken);
					Log.d(TAG, "Response For uuid: "+maxUuidResponse);
					uuidReceivedFromServer = maxUuidResponse;
					// Runs after the uuid is stored, so its result does not affect which uuid is
					// used.
					ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
				}
				else if(accessTYoken.getUserStatus().equals("Deleted"))
				{
					return 4;
				}
				else if(accessTYoken.getUserStatus().equals("InValid"))
				{
					return 3;
				}
				else if(accessTYoken.getUserStatus().equals("Locked"))
				{
					return 5;
				}
				else if(accessTYoken.getUserStatus().equals("PasswordReset"))
				{
					return 7;
				}
				else
				{
					return 6;
				}
			}
			catch(Exception e)
			{
				log.error("Error while getting maxuuid for scale user", e) ;
			}
			// Also reached after a successful "Valid" pass, so -1 does not mean failure.
			return -1;
		}

		protected void onPostExecute(Integer result)
		{
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss() ;
			}
			// An empty string, after any non-valid status or exception, just leaves the screen
			// with no user created.
			if(!uuidReceivedFromServer.equals(""))
			{
				try
				{
					// The raw response body must be a plain number, e.g. "1042" gives
					// createUser(1042); anything else is logged and no user is created.
					long maxUuid = Long.parseLong(uuidReceivedFromServer);
					createUser(maxUuid);
				}
				catch (Exception e)
				{
					log.error(TAG+"SBF73 Error while parsing uuid"+e) ;
					Log.d(TAG,"Error while parsing uuid");
					e.printStackTrace();
				}

			}
		}
	}



	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}



	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}



	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		// setText inside afterTextChanged calls this method again, but the second call finds the
		// text already upper case, so it stops.
		if(!text.equals(text.toUpperCase(Locale.getDefault())))
		{
			String capitalizedText = text.toUpperCase(Locale.getDefault());
			etInitials.setText(capitalizedText);
		}
		// setText moves the cursor to the start, so it is put back at the end after every edit.
		etInitials.setSelection(etInitials.getText().length());
	}



	@Subscribe
	public void onCreateNewUserResponse(CreateNewUserResponse createNewUserResponse){
		try{
			log.debug("onCreateNewUserResponse user created successfully , isPrimaryProcessFinish:"+BleConstants.isPrimaryProcessFinish +", shouldWriteUserDataWhenPrimaryProcessRunning:"+BleConstants.shouldWriteUserDataWhenPrimaryProcessRunning) ;
			// Marks the first step done before the profile write is requested.
			BleConstants.isPrimaryProcessFinish = true ;

			// Writes the profile for the newly created user with change increment 1. Its
			// completion is signalled by InitialsWriteSuccessfully.
			mBleApi.writeUserData(etInitials.getText().toString().toUpperCase().trim(), Constants.HeightCM, Constants.Gender, sbActivityLevel.getProgress()+1, Constants.DOB, "SBF73", 1) ;
		}catch(Exception e){
			log.debug("onCreateNewUserResponse - error:"+ Log.getStackTraceString(e)) ;
		}
	}

	@Subscribe
	public void onWriteUserDataSuccess(WriteUserDataSuccess writeUserDataSuccess){
		log.debug(TAG+" SBF73 onWriteUserDataSuccess user data write successfully after create user") ;


	}

	@Subscribe
	public void onInitialsWriteSuccessfully(InitialsWriteSuccessfully scaleInitalsWriteResponse){

			log.debug(TAG+" SBF73 onInitialsWriteSuccessfully") ;
		// Only a new user moves on to allocation; in EXISTING mode this event only logs.
		if(mode != EXISTING){
			Bundle bundle = new Bundle() ;
			bundle.putBoolean("isFromActivityLevel", true) ;

			// Posted to the main thread because the dialog and startActivity must run there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress() ;
					log.debug(TAG+" SBF73 onWriteUserDataSuccess move to allocation screen") ;
					moveToAllocationScreen();
				}
			});


		}
	}



	/**
	 * Reloads the profile into Constants when DOB is empty or has no "T" part, or height is 0,
	 * because createUser and onBackPressed parse DOB in a format with "T".
	 */
	private void checkAndUpdateDOBValue() {
		try {
			if (TextUtils.isEmpty(Constants.DOB) || !Constants.DOB.contains("T") || Constants.HeightCM == 0) {
				UserDetails userDetails = userDataHelper.getCurrentUserDetails(Constants.USER_ID);
				// Overwrites DOB, gender, the three height fields and IS_GUEST, but only if the
				// stored record has a positive id and a non-empty DOB. Otherwise the Constants
				// stay as they were.
				if(userDetails !=null && userDetails.getUserId() > 0 && !TextUtils.isEmpty(userDetails.getDOB())){
					Constants.DOB = userDetails.getDOB() ;
					Constants.Gender = userDetails.getGender() ;
					Constants.HeightCM = userDetails.getHeightCm() ;
					Constants.HeightInch = userDetails.getHeightInch() ;
					Constants.HeightFeet = userDetails.getHeightFeet() ;
					Constants.IS_GUEST = userDetails.getIsGuestUser() ;
				}else{
					log.error("checkAndUpdateDOBValue - userDetails is null or not found with valid value for Constants.USER_ID:"+ Constants.USER_ID) ;
				}
			}
		} catch (Exception e) {
			log.error("checkAndUpdateDOBValue - error:"+ e.getMessage()+", "+e.getCause()) ;
		}

	}
}
