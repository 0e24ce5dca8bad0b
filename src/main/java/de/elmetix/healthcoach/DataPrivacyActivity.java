/*
 * Shows the data privacy (GDPR) text and carries out the user's accept or decline choice. The
 * "isComingFrom" intent extra decides what both buttons do. The newest GDPR text for the current
 * language comes from the LegalInformation table, or from a bundled asset when none exists. Accept
 * either opens the next registration screen or returns result 1. For login-related flows, Back
 * opens a warning whose choices return result 2, either after a logout or after deleting the
 * account. Guests are deleted locally through DeletionTask and cloud users through the remove call
 * in PerformDeleteUserAPITask; other flows go back to the welcome screen.
 */
package de.elmetix.healthcoach;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.apptour.AppTourGuestUserRegistration;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPrivacyActivity extends BaseActivity implements View.OnClickListener{

	// ================================================================================
	// Variables
	// ================================================================================
	private static final String TAG = DataPrivacyActivity.class.getSimpleName();

	Button btnDataPrivacyAccept;
	Button btnDataPrivacyBack;
	/**
	 * Holds the dialog shown most recently by showError; its OK button dismisses the dialog
	 * through this field.
	 */
	private AlertDialog alertDialog;
	private WebViews webViewDataPrivacy;
	private Intent intentInfo;
	/**
	 * Flow name from the "isComingFrom" extra. A null or unlisted value makes Accept do nothing,
	 * and onBackPressed needs it to be non-null.
	 */
	private String isComingFrom = null;
	/**
	 * Created lazily by PerformDeleteUserAPITask and reused on later runs.
	 */
	private ProgressDialog progressDialog;
	private Utilities utility;
	private UserDataHelper userDataHelper = null;
	private CommonDataHelper commonDataHelper = null;
	private ArrayList<String> deviceClassNames = null;
	/**
	 * DevicePreference holds visibility and order per device class, which deletionTask resets.
	 * Synchronization holds per-user values whose keys end in the USER_ID.
	 */
	private SharedPreferences deviceClassSharedPreferences = null, synchronizationPreferences = null;
	/**
	 * Written by PerformDeleteUserAPITask and read by callWebServiceToDeleteUser for the
	 * Authorization header, so it must be loaded before the remove call.
	 */
	private String currentAccessToken = "";
	private Gson gson;
	private final Logger log = LoggerFactory.getLogger(DataPrivacyActivity.class);

	/**
	 * Finds the views, reads the flow name, prepares helpers and preferences, then loads the
	 * privacy text.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_data_privacy);
		Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setTitle("");
		ImageView info_ImageView = (ImageView) actionbar.findViewById(R.id.ivInfo);
		info_ImageView.setVisibility(View.GONE);
		final TextView save_TextView = (TextView) actionbar.findViewById(R.id.tvSave);
		save_TextView.setVisibility(View.GONE);

		// The layout's view must be a WebViews for this cast to succeed.
		webViewDataPrivacy = (WebViews) findViewById(R.id.webViewDataPrivacy);

		intentInfo  = getIntent();
		isComingFrom = intentInfo.getStringExtra("isComingFrom");

		utility = new Utilities();
		userDataHelper = new UserDataHelper();
		commonDataHelper = new CommonDataHelper(this);
		deviceClassSharedPreferences = getSharedPreferences("DevicePreference", MODE_PRIVATE);
		synchronizationPreferences = getSharedPreferences("Synchronization", MODE_PRIVATE);

		// Buttons must be bound before listener() attaches click handlers to them, and the WebView
		// must exist before selectGDPRData loads into it.
		bindControles();
		listener();
		selectGDPRData();
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView's resources before the activity is torn down.
		if(webViewDataPrivacy!=null){
			webViewDataPrivacy.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Takes the newest non-deleted GDPR text for Constants.LANGUAGE and falls back to an asset
	 * file when no row matches.
	 */
	private void selectGDPRData() {
		String dataPrivacyInfo = "";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = { "Info" };
		String whereClause = "Lower(Culture)=? AND Type=? AND IsDeleted=?";
		// Both sides are lower-cased, so the culture match ignores case.
		String[] whereArgs = new String[] { Constants.LANGUAGE.toLowerCase(), "GDPR", "0" };
		// Sorting by CreatedDate DESC with limit "1" returns at most one row, so the loop appends
		// at most one Info value.
		Cursor cursor = db.query("LegalInformation", columns, whereClause, whereArgs, null, null,
				"CreatedDate DESC", "1");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int dataPrivacyInfoIndex = cursor.getColumnIndex("Info");
				dataPrivacyInfo += cursor.getString(dataPrivacyInfoIndex);
				cursor.moveToNext();
			}
			cursor.close();
		}
		else
		{
			// The asset path is data_privacy_gdpr/ followed by the localized data_privacy_html
			// string resource.
			dataPrivacyInfo = getAssetsDataPrivacy("data_privacy_gdpr/" + getString(R.string.data_privacy_html));
		}
		// Pairs with the openDatabase call above and runs on both branches.
		DatabaseManager.getInstance().closeDatabase();
		// The HTML string is loaded directly as UTF-8 data with no base URL.
		webViewDataPrivacy.loadDataWithBaseURL(null, dataPrivacyInfo, "text/html", "utf-8", null);
		webViewDataPrivacy.setBackgroundColor(Color.TRANSPARENT);
		webViewDataPrivacy.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Reads an asset as UTF-8 text line by line. readLine drops line breaks, so the lines are
	 * joined without them. On IOException it prints the stack trace and returns whatever was read
	 * so far, which may be empty.
	 */
	private String getAssetsDataPrivacy(String htmlPage) {
		StringBuilder buf=new StringBuilder();
		InputStream json=null;
		try
		{
			json = getAssets().open(htmlPage);
			BufferedReader in=new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;

			while ((str=in.readLine()) != null) {
				buf.append(str);
			}

			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return buf.toString();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_data_privacyback:
				onBackPressed();
				break;
			case R.id.btndataprivacyaccept:

				// Only the listed flow names act; a null or unknown flow leaves Accept without
				// effect.
				if (isComingFrom != null) {
					if (isComingFrom.equals("Registration")) {

						Intent emailIntent = new Intent(DataPrivacyActivity.this, EmailInfoScreenNew.class);

						startActivity(emailIntent);
						finish();
					} else if (isComingFrom.equals("Login") || isComingFrom.equals("LoggedInUser") || isComingFrom.equals("LoggedInGuestUser")) {
						Intent returnIntent = new Intent();
						setResult(1, returnIntent);
						finish();
					}
					else if (isComingFrom.equals("ContWithoutGuest"))
					{
						Intent personalInfoScreen = new Intent(DataPrivacyActivity.this, PersonalInfoScreen.class);
						startActivity(personalInfoScreen);
						finish();
					}
					else if (isComingFrom.equals("ContWithoutGuestLater"))
					{
						Intent personalInfoScreen = new Intent(getApplicationContext(), PersonalInfoScreen.class);
						// The "From" extra tells PersonalInfoScreen which screen led here.
						personalInfoScreen.putExtra("From", "WelcomeScreenNew");
						startActivity(personalInfoScreen);
						finish();
					}
					else if(isComingFrom.equals("ContWithoutGuestReg")) {
						Intent emailInfoScreen = new Intent(getApplicationContext(), EmailInfoScreenNew.class);
						// Marks the guest-registration tour as the origin for EmailInfoScreenNew.
						emailInfoScreen.putExtra("From", AppTourGuestUserRegistration.class.getName());
						startActivity(emailInfoScreen);
						finish();
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {

		// Login-related flows must confirm through the warning dialog; every other flow opens the
		// welcome screen directly.
		if (isComingFrom.equals("Login") || isComingFrom.equals("LoggedInUser") || isComingFrom.equals("LoggedInGuestUser"))
			showWarningPopupToUser();
		else {
			openWelcomeScreen();
		}
	}

	private void showWarningPopupToUser() {

		if(isComingFrom.equals("Login") || isComingFrom.equals("LoggedInUser") || isComingFrom.equals("LoggedInGuestUser")) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(DataPrivacyActivity.this);
			alertDialog.setTitle(R.string.Alert_Header);
			alertDialog.setMessage(R.string.data_privacy_warningmsg);
			// Not cancelable, so the user must pick one of the two buttons.
			alertDialog.setCancelable(false);

			// The button labelled Cancel logs out LoggedInUser and LoggedInGuestUser flows; the
			// Login flow skips logout. Every flow then returns result 2.
			alertDialog.setPositiveButton(R.string.Btn_Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (isComingFrom.equals("LoggedInUser") || isComingFrom.equals("LoggedInGuestUser"))
						logoutUser();
					Intent returnIntent = new Intent();
					setResult(2, returnIntent);
					finish();
				}
			});
			// This button deletes the account; the path depends on whether the current user is a
			// guest.
			alertDialog.setNegativeButton(R.string.Unknownmeasurement_strDeleteTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Guest data exists only locally, so only local deletion runs, with no network
					// call.
					if(Constants.IS_GUEST == true) {

						// Delete guest user in background

							new DeletionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					} else {
						// Delete cloud user

						boolean isInternetPresent = haveInternet();

						// Cloud deletion needs a connection. Without one, an error is shown and
						// nothing is deleted.
						if (isInternetPresent) {
							new PerformDeleteUserAPITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else
							showError(getResources().getString(R.string.Warning_NoInternet));
					}


				}
			});
			AlertDialog alertDialog2 = alertDialog.create();
			alertDialog2.show();
		}
		else
		{
			openWelcomeScreen();
		}
	}

	@Override
	protected void showError(String error) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DataPrivacyActivity.this);
		alertDialogBuilder.setTitle(R.string.Alert_Header);
		alertDialogBuilder.setMessage(error);
		alertDialogBuilder.setNeutralButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void listener() {
		btnDataPrivacyAccept.setOnClickListener(this);
		btnDataPrivacyBack.setOnClickListener(this);
	}

	// ================================================================================
	// Private Inner Classes
	// ================================================================================

	/**
	 * Asynchronous Task to make HTTP request for delete the logged in user.
	 *
	 */
	private class PerformDeleteUserAPITask extends AsyncTask<Void, Void, Integer> {
		/** Flag to indicate task's execution result - success. */
		private static final int SUCCESS = 3;

		/** Flag to indicate task's execution result - error. */
		private static final int ERROR = 4;

		/**
		 * This method gets called before AsyncTask gets executed on UI Thread.
		 */
		// ------------------------------------------------------------------------------------------------------
		@Override
		protected void onPreExecute() {
			// Shows a blocking progress dialog while the network calls run.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(DataPrivacyActivity.this);
			}
			progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * This method is the main worker method of AsyncTask. It runs in a
		 * background thread and does the required work of this AsyncTask.
		 */
		// ------------------------------------------------------------------------------------------------------
		@Override
		protected Integer doInBackground(Void... params) {
			String URL = "";
			String response;
			try {
				// Email and encrypted password form the JSON body of the remove request.
				Map<Object, Object> objDataMap = new HashMap<Object, Object>();
				objDataMap.put("Email", Constants.EMAIL_ID);
				objDataMap.put("Password", Constants.encryptedPassword);

				// Get Saved Access Token From preferences
				currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID, "");
				String jsonString = Utilities.getAccessTokenJsonData(true, currentAccessToken, Constants.FINAL_IDENTIFIER);
				String getAccessTokenResponse = GetAccessTokenService.callWebErvice(jsonString);

				gson = new Gson();
				AccessToken accessToken = gson.fromJson(getAccessTokenResponse, AccessToken.class);
				// Only a "Valid" status continues to deletion. A missing or unparsable token
				// response throws here and ends in the catch as ERROR.
				if (accessToken.getUserStatus().equals("Valid")) {

					// A renewed token is saved before the remove call, so the Authorization header
					// carries the latest one.
					if(!(currentAccessToken.equals(accessToken.getAccessToken()))) {
						// Store the renewed access token
						synchronizationPreferences.edit().putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken()).commit();
						currentAccessToken = accessToken.getAccessToken();
					}
					synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime()).commit();
					URL = "https://sync.vendor.example/BHMCWebAPI/user/remove";

					// The response body is expected to be a boolean in text form.
					response = callWebServiceToDeleteUser(URL, objDataMap);
					if(response != null) {

						// Boolean.valueOf is true only for "true" in any case; any other body,
						// such as "false" or an error message, counts as failure.
						Boolean isSuccess = Boolean.valueOf(response);
						if (isSuccess) {

							// Local data is wiped on this background thread only for LoggedInUser
							// and Login; LoggedInGuestUser keeps it.
							if(isComingFrom.equals("LoggedInUser") || isComingFrom.equals("Login")) {

								deletionTask();
							}
							return SUCCESS;
						} else {
							return ERROR;
						}
					}
					else {
						return ERROR;
					}

				}
				else
				{
					return ERROR;
				}
			} catch (Exception e) {
				// Any exception, including IOException from the HTTP call, is logged to both the
				// Android log and SLF4J and reported as ERROR.
				Log.e(TAG, "PerformDeleteUserAPITask", e);
				log.error("PerformDeleteUserAPITask - ", e);
				return ERROR;
			}
		}

		/**
		 * This method gets called on UI Thread after execution of AsyncTask
		 * gets completed.
		 */
		// ------------------------------------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Integer status) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success hands back result 2, like the other decline paths, and closes the screen.
			if (status == SUCCESS) {
				Intent returnIntent = new Intent();
				setResult(2, returnIntent);
				finish();
			} else if (status == ERROR) {
				showError(getResources().getString(R.string.ServerRequest_Msg_Failed));//WS call Failure
			}
		}
	}

	/**
	 * Asynchronous Task to deletion guest user.
	 *
	 */
	private class DeletionTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * This method is the main worker method of AsyncTask. It runs in a
		 * background thread and does the required work of this AsyncTask.
		 */
		// ------------------------------------------------------------------------------------------------------
		@Override
		protected Integer doInBackground(Integer... params) {

			// Runs the local wipe off the UI thread; the returned status is ignored.
			deletionTask();

			return 0;
		}


		/**
		 * This method gets called on UI Thread after execution of AsyncTask
		 * gets completed.
		 */
		// ------------------------------------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Integer status) {

			// Runs on the UI thread after the wipe and returns result 2.
			Intent returnIntent = new Intent();
			setResult(2, returnIntent);
			finish();

		}
	}

	public void openWelcomeScreen(){
		Intent intentWelcome = new Intent(DataPrivacyActivity.this, WelcomeScreenNew.class);
		startActivity(intentWelcome);
		finish();//finishing the activity
	}

	/**
	 * Marks the user inactive, resets the session fields in Constants, opens the welcome screen
	 * and closes the tabbed activity. This activity itself is finished by the dialog handler.
	 */
	private void logoutUser() {
		// Must run before USER_ID is zeroed below, because updateActiveUser selects the row by
		// Constants.USER_ID.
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
		// Date, time and unit formats go back to these defaults; deletionTask leaves them
		// unchanged.
		Constants.DATE_FORMAT = "MM.dd.yyyy";
		Constants.TIME_FORMAT = "24-hours";
		Constants.METRIC_FORMAT = "Imperial";

		Constants.BM75DeviceConfiguration = null;
		Constants.SBM67DeviceConfiguration = null;
		Constants.SBM37DeviceConfiguration = null;
		Constants.SBC53DeviceConfiguration = null;
		Constants.GL50DeviceConfiguration = null;

		Constants.currentBm75User = null;
		Constants.currentSBM67User = null;
		Constants.currentSBM37User = null;
		Constants.currentSBC53User = null;

		Constants.currentUserActivitySensorSettings = null;
		// A fresh settings object replaces the old one rather than leaving the field null.
		Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

		Constants.currentDeviceId = 0;
		Constants.isBluetoothDevicesAdded = false;
		Constants.isNfcDevicesAdded = false;

		Intent intentWelcome = new Intent(DataPrivacyActivity.this, WelcomeScreenNew.class);
		startActivity(intentWelcome);
		ApplicationMgmt.closeTabbedActivity();
	}

	@Override
	public long updateActiveUser() {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Sets IsLastActive to false only when a User row with the current USER_ID exists; it
		// always returns 0.
		Cursor cursor = db.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
		if(cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("IsLastActive", false);
				db.update("User", contentValues, "UserId=" + Constants.USER_ID, null);
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		return 0;
	}

	/**
	 * Removes the stored user, resets session state in Constants and restores default device-class
	 * preferences. Both tasks call it on a background thread.
	 */
	public void deletionTask() {

		// Check user is exists or not
		if (Constants.USER_ID > 0) {

			// A USER_ID of 0 means there is no stored user, so only the resets below run.
			userDataHelper.deleteUser(Constants.USER_ID, this);
		}

		// Clear all the Constants data reset to initial values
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
		// Unlike logoutUser, this also clears FINAL_IDENTIFIER and recreates the BF800 objects.
		Constants.FINAL_IDENTIFIER = "";
		Constants.APP_DEVICE_ID = null;
		Constants.BM75DeviceConfiguration = null;
		Constants.SBM67DeviceConfiguration = null;
		Constants.SBM37DeviceConfiguration = null;
		Constants.SBC53DeviceConfiguration = null;
		Constants.GL50DeviceConfiguration = null;

		Constants.BF800DeviceConfiguration = null;
		Constants.BF800DeviceConfiguration = new DeviceClientRelationship();
		Constants.currentBm75User = null;
		Constants.currentSBM67User = null;
		Constants.currentSBM37User = null;
		Constants.currentSBC53User = null;

		Constants.currentBF800User = null;
		Constants.currentBF800User = new DeviceClientDetails();
		Constants.currentUserActivitySensorSettings = null;
		Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

		// Reset device class visibility and order
		deviceClassNames = commonDataHelper.getDeviceClasses();

		SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();

		// Every device class name from commonDataHelper is set to visible.
		for (String deviceClassName : deviceClassNames) {
			editor.putBoolean(deviceClassName, true);
		}

		// Index keys "0" to "4" get order values 1 to 5, e.g. key "2" gets 3.
		editor.putInt("0", 1);
		editor.putInt("1", 2);
		editor.putInt("2", 3);
		editor.putInt("3", 4);
		editor.putInt("4", 5);
		// commit writes synchronously, which is acceptable on the background thread.
		editor.commit();

	}

	/**
	 * This method is for deleting the user from the cloud.
	 *
	 * @return the response body of the request
	 */
	// ----------------------------------------------------------------------------------------------
	public String callWebServiceToDeleteUser(String url, Map<Object, Object> keyValueMap) throws IOException {

		InputStream is = null;
		String response = "";
		URL urlInstance = null;

		// The finally block closes the stream even if reading fails; an IOException still
		// propagates to doInBackground.
		try {

			urlInstance = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) urlInstance.openConnection();

			// Only the connect timeout is set; reads use the connection's default timeout.
			connection.setConnectTimeout(60000); // 60 seconds connect time out
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST"); // Post method
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// The header takes the form "Android#<FINAL_IDENTIFIER>#<token>", using the token
			// loaded by the task.
			connection.setRequestProperty("Authorization", "Android#" + Constants.FINAL_IDENTIFIER + "#" + currentAccessToken);
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.connect();

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			// Gson serializes the map as JSON, and getBytes encodes it with the platform default
			// charset.
			wr.write(new Gson().toJson(keyValueMap).getBytes());
			wr.flush();
			wr.close();

			// Non-200 codes are only logged at debug level; handling continues below.
			if (connection.getResponseCode() != 200) {
				log.debug("Requested Url : " + url + " :: Response code : " + connection.getResponseCode());
			}

			// For 400 the error body becomes the response. For other codes of 400 and above,
			// getInputStream throws an IOException.
			if (connection.getResponseCode() == 400) {
				is = connection.getErrorStream();
			} else {
				is = connection.getInputStream();
			}
			response = Utilities.readInputStream(is);

			// Disconnect the connection
			connection.disconnect();

		} finally {
			if (is != null)
				is.close();
		}
		return response;
	}

	/**
	 * Must run before listener(), which registers click handlers on these buttons.
	 */
	private void bindControles(){
		btnDataPrivacyAccept =(Button)findViewById(R.id.btndataprivacyaccept);
		btnDataPrivacyBack =(Button)findViewById(R.id.btn_data_privacyback);
	}

	// ================================================================================
	// Overridden Methods
	// ================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.data_privacy, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
