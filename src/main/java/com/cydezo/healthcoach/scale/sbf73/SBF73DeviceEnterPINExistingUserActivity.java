/*
 * Lets the user confirm an existing SBF73 scale user by typing the consent PIN that the scale
 * shows. At creation, the user's profile (index, birth date, gender, height, activity level and
 * initials) is read from the intent extras, and the scale is asked to display the consent code for
 * that index. Pressing the button stores the profile and typed PIN in the shared
 * Constants.currentSBF73User and asks BleApi to reconnect with them, while a non-cancelable
 * progress dialog waits. The CheckAssignUserStatus bus event closes the dialog, and a right PIN
 * leads on to the user allocation screen. A dismissal while isEnteredPinCorrect is still false
 * shows the wrong-PIN dialog, and a disconnect closes the screen.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF73DeviceEnterPINExistingUserActivity extends BaseActivity{


	private final static String TAG = SBF73DeviceEnterPINExistingUserActivity.class.getSimpleName();
	private Logger log = null;
	EditText editText_enterPin_pin;

	private DeviceDataHelper mDeviceDataHelper=null;
	private SharedPreferences sharedPreferences=null;
	private GewichtDataHelper scaleDatahelper=null;
	private SharedPreferences synchronizationPreferences;

	private int insertedRecordId;
	private int insertDataCount;


	private int UserIndex=0;
	private String DOB=null;
	/**
	 * Only assigned here, so the "SBF73" checks in startEnterPinProcess and
	 * onCheckAssignUserStatus pass as the code stands.
	 */
	private String currentScaleName="SBF73";
	private int gender=0;
	private int height=0;
	private String UserInitial="";
	/**
	 * Default used when the intent carries no ActivityLevel extra.
	 */
	private int ActivityLevel=3;


	/**
	 * Volatile because a background polling thread reads it while the UI thread writes it.
	 */
	private volatile boolean isEnteredPin=false;
	private boolean isEnteredPinCorrect=false;
	private boolean isScaleUserSelected=false;
	private static boolean isUpdateData=false;


	private BleApi bleApi;

	public static ProgressDialog progressDialog;

	DeviceClientDetails deviceData = new DeviceClientDetails();

	private String uuidReceivedFromServer = "";
	private String currentAccessToken = "";
    private Bundle bndArgs;

	private Button btnCommonSbf73;

	/**
	 * Sent as the "From" extra to SBF73UserAllocation.
	 */
	private int from=2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_device_enter_pinexisting_user);
		//Initialise the UI Controls
    	initViews();
		initVariables();
		postInitViews();
		addListeners();
		// Must run after initVariables, because getData needs bndArgs and bleApi from it.
		loadData();
	}

	public void initVariables() {
		// Unpack the input arguments from the intent
		// Initialize the Logger
    	bndArgs = getIntent().getExtras();
    	log = LoggerFactory.getLogger("scale_log");

    	mDeviceDataHelper = new DeviceDataHelper(this);

		//Initialize the progress dialog
    	progressDialog = new ProgressDialog(this);
		scaleDatahelper=new GewichtDataHelper(this);
		// Records in the shared BleConstants that the current scale operation comes from settings.
		BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation();

		synchronizationPreferences = getSharedPreferences("Synchronization", MODE_PRIVATE);


		try {
			// Any exception is swallowed, so bleApi stays null if the instance cannot be obtained.
			bleApi = BleApi.getInstance(this);
		} catch (Exception e) {

		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Registers this instance with ApplicationMgmt so that closeSbf73EnterPinExistingUser can
		// close it later, as moveToAllocationScreen does.
		ApplicationMgmt.setSbf73EnterPinExistingUser(this);

	}	

	// Load the input values

	public void loadData() {		
		getData();
	}	

	private void displayToolbar() {

		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");

		ImageView imageView=(ImageView)toolbar.findViewById(R.id.ivInfo);
		imageView.setVisibility(View.GONE);

		TextView tvSave=(TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);

		TextView tvNextBtn =(TextView) toolbar.findViewById(R.id.tvNextBtn);
		tvNextBtn.setVisibility(View.GONE);

		btnCommonSbf73.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startEnterPinProcess();
			}
		});

	}

	public void initViews() {
		editText_enterPin_pin=(EditText)findViewById(R.id.editText_enterPin_pin);

		btnCommonSbf73 = findViewById(R.id.btnCommonSbf72);
		displayToolbar();

	}	

	// Get the scale user details (index, birth date, gender, height, initials) from the intent bundle

	public void getData() {		


		// Without a UserIndex extra, every profile field keeps its default and the scale is not
		// asked to show a code.
		if(bndArgs!=null && bndArgs.containsKey("UserIndex"))
		{

			UserIndex = bndArgs.getInt("UserIndex",0);
			DOB = bndArgs.getString("DateOfBirth");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000");
			if(DOB!=null)
			{
				try
				{
					// Normalises the birth date to midnight, so "1980-05-17T14:30:00.000" becomes
					// "1980-05-17T00:00:00.000". On a parse failure the error is logged and DOB
					// keeps the received string.
					Date tempDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(DOB);
					DOB = df.format(tempDate);
				}
				catch(Exception e)
				{
					log.error(TAG+" "+e.getMessage().toString());
				}
			}

			gender=bndArgs.getInt("Gender", 0);
			ActivityLevel=bndArgs.getInt("ActivityLevel", 3);
			height=bndArgs.getInt("Height", 0);
			UserInitial=bndArgs.getString("UserInitial");

			// The scale shows the consent code for this user index, and the user reads it off the
			// scale to type it here.
			bleApi.showConsentCodeForExistingUser(UserIndex);


		}
	}

	private void startEnterPinProcess()   	{
		// Empty input only prompts for a PIN; nothing is sent to the scale.
		if(editText_enterPin_pin.getText().toString().equals(""))
		{
			EnterPinDialog();
		}
		else
		{
			isEnteredPin=true;

			  progressDialog.setTitle("");
			  progressDialog.setMessage(getResources().getString(R.string.MoreScreen_Menu_Synchronization));
			  progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			  progressDialog.setCancelable(false);

			  // Runs on every dismissal, including the one in onPause. It clears isEnteredPin and
			  // shows the wrong-PIN dialog unless a right PIN was confirmed first.
			  progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
							isEnteredPin = false;
							if(!isEnteredPinCorrect)
							{
								showWrongPinDialog();
							}
					}

				});
			  progressDialog.show();

			  // Polls once a second until isEnteredPin is cleared by
			  // receiveTakeMeasurementResponse or the dismissal of the progress dialog.
			  Thread finishEnterPinThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try{
						while(isEnteredPin){

							Thread.sleep(1000);
						}
					}catch(Exception ex){}
				}
			});
			  finishEnterPinThread.start();

			// parseInt accepts only a decimal integer within int range, and leading zeros are
			// dropped, so "0042" is sent as 42. This runs after the progress dialog is already
			// showing.
			int newPin = Integer.parseInt(editText_enterPin_pin.getText().toString());
				if("SBF73".equalsIgnoreCase(currentScaleName))
			{
				reconnectService(UserIndex, newPin);
			}

		}
	}


	private void EnterPinDialog() {
		AlertDialog.Builder PinAlertBuilder = new AlertDialog.Builder(this);

		PinAlertBuilder.setTitle(getResources().getString(R.string.SBF72_enter_PIN)).

				setMessage(getResources().getString(R.string.SBF72_EnterPIN_message));

		PinAlertBuilder.setCancelable(false);

		PinAlertBuilder.setPositiveButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener(){

			// Empty handler: OK only closes the prompt.
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		AlertDialog DeleteAlert=PinAlertBuilder.create();

		DeleteAlert.show();

	}

	private void showWrongPinDialog() {
		AlertDialog.Builder PinAlertBuilder = new AlertDialog.Builder(this);
		PinAlertBuilder.setTitle(getResources().getString(R.string.SBF72_wrong_PIN)).

				setMessage(getResources().getString(R.string.SBF72_wrongPIN_Message));
		PinAlertBuilder.setCancelable(false);
		PinAlertBuilder.setPositiveButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		AlertDialog DeleteAlert=PinAlertBuilder.create();

		DeleteAlert.show();

	}


	public void postInitViews() {

	}

	public void addListeners() {

	}

	@Override
	public void onResume(){
		super.onResume();

		// If no connection is returned, the disconnect path runs directly and closes this screen.
		bleApi =checkConnectionStatus(this, currentScaleName,bleApi);
		if (bleApi == null) {
			onDeviceDisconnected(new SBF73DeviceDisconnected());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause(){
		BleApi.unRegisterForNotifications(this);

		// Dismissing here fires the dismiss listener, so leaving the screen before a right PIN is
		// confirmed shows the wrong-PIN dialog.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onPause();
	}

	private void receiveTakeMeasurementResponse(Intent intent) {
		// A missing extra reads as -1. Only 5 clears both PIN flags; other values are just logged.
		int responseValue = intent.getIntExtra("ResponseValue", -1);

		log.debug(TAG + " : =>  ReceiveTakeMeasurementResponse : responseValue => " + responseValue);

		if(responseValue == 5)
		{
			isEnteredPinCorrect=false;
			isEnteredPin = false;

		}				
	}

	@Subscribe
	public void onCheckAssignUserStatus(final CheckAssignUserStatus event) {
		log.debug(TAG + " SBF73 Workflow assign user successfully");
		// Dialog and activity calls are moved to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if ("SBF73".equalsIgnoreCase(currentScaleName) ) {
					if(progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}

					boolean isPinRight = event.isPinRight();
					// For a wrong PIN only the dialog is closed, and its dismiss listener then
					// shows the wrong-PIN dialog.
					if (isPinRight == true) {
						isScaleUserSelected = true;
						isEnteredPinCorrect=true;
						log.debug(TAG + " SBF73 Workflow after assign user move to Scale setting screen");
						moveToAllocationScreen();
					}
				}


			}
		});
	}

	private void moveToAllocationScreen() {

		Intent allocationIntent = new Intent(SBF73DeviceEnterPINExistingUserActivity.this,SBF73UserAllocation.class);
		allocationIntent.putExtra("mode", 1);
		allocationIntent.putExtra("From", from);
		startActivity(allocationIntent);
		// After starting allocation in mode 1, this screen and the create-new-user screen are both
		// closed through ApplicationMgmt.
		ApplicationMgmt.closeSbf73EnterPinExistingUser();
		ApplicationMgmt.closeSbf73CreateNewUserScreen();

	}

	@Override
	public void onBackPressed()
	{
		if(!isEnteredPinCorrect)
		{
			// Going back without a confirmed PIN resets the shared user object, discarding the
			// profile and code stored by reconnectService.
			Constants.currentSBF73User = new DeviceClientDetails();
		}

		super.onBackPressed();
	}

	@Subscribe
	public void onDeviceDisconnected(SBF73DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A disconnect also closes the selected scale settings screen.
				ApplicationMgmt.closeSbf73SelectedScaleSettings();
				finish();
			}
		});
	}

	@Override
	public boolean haveInternet() {
		Context mContext = this;
		return Utilities.isInternetTobeUsed(mContext);	
	}

	private void showAlertMessage( String message)
	{
		android.app.AlertDialog.Builder AlertBuilder = new android.app.AlertDialog.Builder(this);
		AlertBuilder.setTitle(getString(R.string.Alert_Header));

		AlertBuilder.setCancelable(true);

		AlertBuilder.setMessage(message);

		AlertBuilder.setPositiveButton(getString(R.string.Btn_Ok), null);

		AlertDialog alertBox=AlertBuilder.create();

		alertBox.show();

	}


	public void onDestroyView() {

	}

	public void reconnectService(int userIndex, int consentCode) {
		// The shared user object is filled before the BLE call, so it already holds the profile
		// and consent code when a reply arrives.
		Constants.currentSBF73User.setDob(DOB);
		Constants.currentSBF73User.setGender(gender);
		Constants.currentSBF73User.setHeight(height);
		Constants.currentSBF73User.setConsentCode(consentCode);
		Constants.currentSBF73User.setUserIndex(userIndex);
		Constants.currentSBF73User.setActivityLevel(ActivityLevel);
		Constants.currentSBF73User.setInitial(UserInitial);
		bleApi.reconnectService(userIndex, consentCode);
	}


}
