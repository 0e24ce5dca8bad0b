/*
 * Drives the login screen: it checks the typed email and password, then follows one of two paths.
 * When Constants.IS_CLOUD is set, UpdateGuestUser uploads the local guest profile to create a
 * cloud user and rewrites the local records with the returned data. Otherwise a chain of
 * background tasks runs: checkLoginUser leads to CheckSyncVersion, then WebServiceTask, whose
 * response userOperations inspects before UserOperationTask inserts or updates the User and
 * settings rows, starts synchronization and opens the next screen. The tasks share state through
 * fields (userEmail, userPassword, webResponse, validateUser, newUserDetails, the progress dialog
 * and the flag gate) and through static Constants such as USER_ID, and validation() must run first
 * because it fills the credential fields. Database access goes through paired openDatabase and
 * closeDatabase calls on DatabaseManager.
 */
package com.cydezo.healthcoach.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetDeviceIdService;
import com.obbetia.connect.healthmanager.core.webservices.GetSendUserForgotPasswordService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.authentication.registration.DeviceInfoListScreen;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.cydezo.common.sync.Synchronization;

import de.elmetix.healthcoach.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for login screen UI and login functionality.
 */
public class LogInScreen extends Fragment implements View.OnClickListener {

	private static final String TAG = LogInScreen.class.getSimpleName();

	/**
	 * Root view inflated in onCreateView; every control is looked up through it, so it must be set
	 * before any findViewById call.
	 */
	private View loginScreenFragment = null;
	private final Logger log = LoggerFactory.getLogger(LogInScreen.class);
	private EditText etLogInEmail = null;
	private EditText etLogInPassword = null;
	private Button btnLoginNext;
	/**
	 * Holds the dialog most recently built by showError; each call replaces it, and its OK button
	 * dismisses whatever this field refers to when it is clicked.
	 */
	private AlertDialog alertDialog;
	/**
	 * One progress dialog shared by ForgotPasswordTask, UpdateGuestUser, WebServiceTask and
	 * UserOperationTask; each creates it on first use and reuses it afterwards, and two of the
	 * tasks rewrite its message through onProgressUpdate.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Filled from the text fields by validation() on each login click and read later by the
	 * background requests and by callExistingUserWebService, so validation() has to run before any
	 * login task starts.
	 */
	private String userEmail = "";
	private String userPassword = "";
	private TextView lblForgotYourPassword = null;
	/**
	 * Gate checked by performTask(): it starts true, is set false after an invalid, blocked or
	 * declined login in userOperations and userExistDialog, and is set back to true when
	 * UserOperationTask is started.
	 */
	private boolean flag = true;
	/**
	 * Raw JSON of the last server call, written by WebServiceTask or callExistingUserWebService;
	 * userOperations and UserOperationTask each parse it again into validateUser.
	 */
	private String webResponse;
	/**
	 * Parsed validation response shared by userOperations, UserOperationTask, setDetails and the
	 * content-value builders that read the logged-in user's data from it.
	 */
	private GetValidateUserDetails validateUser;
	/**
	 * Parsed create-user response used by UpdateGuestUser and its getUpdated builders to overwrite
	 * the local guest records.
	 */
	private PostCreateNewUserDetails newUserDetails;
	/**
	 * Exact response strings that ForgotPasswordTask.onPostExecute maps to specific messages; any
	 * other non-null response counts as mail sent.
	 */
	private static final String USER_DOES_NOT_EXIST = "UserDoesNotExist";
	private static final String ERROR_IN_MAIL_SENDING = "ErrorInMailSending";
	private UserDataHelper userDataHelper = null;
	private SettingsDataHelper settingsDataHelper = null;
	/**
	 * Access token from the last successful token request in getDeviceIdForDevice; it is read back
	 * when the expire-token request is built.
	 */
	private String currentAccessToken;

	// Called to create the fragment's view and wire up its controls
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginScreenFragment = inflater.inflate(R.layout.fragment_login_screen,
				container, false);

		etLogInEmail = (EditText) loginScreenFragment.findViewById(R.id.ed_login_emailadd);

		etLogInPassword = (EditText) loginScreenFragment
				.findViewById(R.id.ed_login_password);

		btnLoginNext = (Button) loginScreenFragment
				.findViewById(R.id.btnLoginNext);
		lblForgotYourPassword = (TextView) loginScreenFragment.findViewById(R.id.lblForgotYourPassword);
		// The label text is wrapped in underline and bold tags and rendered through Html.fromHtml,
		// so the string resource itself stays plain text.
		String underLine = "<u>" + "<b>" + getResources().getString(R.string.CredentialInfo_Lbl_ForgotPassword) + "</b>" + "</u>";
		lblForgotYourPassword.setText(Html.fromHtml(underLine));
		// Both controls use this fragment as their listener; onClick tells them apart by view id.
		btnLoginNext.setOnClickListener(this);
		lblForgotYourPassword.setOnClickListener(this);

		// settingsDataHelper needs the activity as context; onResume recreates it if it is still
		// null.
		userDataHelper = new UserDataHelper();
		settingsDataHelper = new SettingsDataHelper(getActivity());
		return loginScreenFragment;
	}

	@Override
	public void onClick(View v) {

		// Login path: validation() fills userEmail and userPassword and shows its own dialog on
		// failure, then connectivity is checked, then Constants.IS_CLOUD selects the guest-upgrade
		// flow through performTask or the normal login chain through checkLoginUser.
		if (v.getId() == btnLoginNext.getId()) {
			try {
				if (validation()) {
					if (haveInternet()) {  
						if (Constants.IS_CLOUD) {
							performTask();
						} else {
							// The normal login clears IS_GUEST before the chain starts, so
							// getUserContentValues later stores IsGuestUser as false for a newly
							// inserted user.
							Constants.IS_GUEST = false;
							log.error("Login Start");
							checkLoginUser();
						}
					} else {
						Toast.makeText(getActivity(),
								R.string.Warning_NoInternet, Toast.LENGTH_LONG)
								.show();
					}
				}
			} catch (Exception e) {
				// Any exception here is only logged; no dialog appears, so the screen simply stays
				// as it was.
				Log.e(TAG, "onClick()", e);
				log.error("onClick() - ", e);
			}

		} else if (v.getId() == lblForgotYourPassword.getId()) {
			// Only non-empty input is required for the reset request; the pattern check of
			// validateEmail is not applied here, and an unknown address is reported from the
			// server's UserDoesNotExist answer instead.
			if (etLogInEmail.getText().length() > 0) {
				if (haveInternet()) {
					try {
						// Running on the thread pool executor keeps this request from waiting
						// behind other AsyncTasks on the default serial executor.
						new ForgotPasswordTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, etLogInEmail
										.getText().toString());
					} catch (Exception e) {
						Log.e(TAG, "Error in ForgotPasswordTask : " + e);
						log.error(TAG, "Error in ForgotPasswordTask : " + e);
					}
				} else {
					showError(getString(R.string.Warning_NoInternet));
				}
			} else {
				showError(getString(R.string.Validations_EmailValidationMessage));
			}
		}

	}

	/**
	 * Forgot password asynchronous class. This is used for requesting a
	 * forgot password mail for the entered email address from server.
	 */
	private class ForgotPasswordTask extends AsyncTask<String, Void, String> {

		// Called before executing the asynchronous task; initialize the
		// progressDialog
		protected void onPreExecute() {
			// The message is reset on every start because UpdateGuestUser and UserOperationTask
			// change it to the synchronization text through onProgressUpdate.
			if (progressDialog == null)
				progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setMessage(getResources().getString(R.string.login_dialog_desc));
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// Method to request the forgot password mail and return the server
		// response
		protected String doInBackground(String... email) {
			// An IOException leaves the response null, and that is reported as a failed request.
			String response = "";
			try {
				response = GetSendUserForgotPasswordService
						.getUserForgotPasswordMail(etLogInEmail.getText()
								.toString());
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
			}
			Log.d(TAG, "ForgotPassword Response : " + response);
			return response;
		}

		// Called after doInBackground() method to check for the various types
		// of errors and respective appropriate action is performed
		protected void onPostExecute(String response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			String message = "";

			// Response mapping: null from an I/O failure gives the generic failure text,
			// UserDoesNotExist the email validation text, ErrorInMailSending the send-failure
			// text, and any other string, an empty one included, the mail-sent confirmation.
			if (response == null) {
				message = getString(R.string.ServerRequest_Msg_Failed);
			} else if (response.equals(USER_DOES_NOT_EXIST)) {
				message = getString(R.string.Validations_EmailValidationMessage);
			} else if (response.equals(ERROR_IN_MAIL_SENDING)) {
				message = getString(R.string.ForgotPassword_MailSendingFailed);
			} else {
				message = getString(R.string.ForgotPassword_MailSent);
			}
			// The result dialog is only shown while the host activity is not finishing.
			if (!getActivity().isFinishing())
				showError(message);
		}
	}

	/**
	 * Method to checks login screen validations. It checks Email ID and
	 * password field should not be empty. Email ID is compared to standard
	 * Email text pattern.
	 * 
	 * @return True - For valid field values False - For invalid field values
	 */
	private boolean validation() {

		// valid turns true as soon as any check fails; in that case the collected message is shown
		// and false is returned. Example: with both fields empty the message is the required-field
		// text, then the email label, then the password label on separate lines, and the pattern
		// check is skipped.
		boolean valid = false;
		boolean isEmailEmpty = false;
		// The raw field text is kept without trimming, so a trailing space fails the email pattern
		// and a password is sent exactly as typed.
		userEmail = etLogInEmail.getText().toString();
		userPassword = etLogInPassword.getText().toString();

		String message = "";

		if (userEmail.length() == 0) {
			message = getString(R.string.Validations_RequireFieldMessage) + "\n" + getString(R.string.CredentialInfo_Lbl_Email);
			isEmailEmpty = true;
			valid = true;
		}
		// When the email was also empty the header is already in message, so only the password
		// label is appended; otherwise the header is started here.
		if (userPassword.length() == 0) {
			if (!isEmailEmpty) {
				message = getString(R.string.Validations_RequireFieldMessage);
			}
			message = message + "\n" + getString(R.string.CredentialInfo_Lbl_Password);
			valid = true;
		}
		// The pattern check runs only for a non-empty email so an empty field is not reported
		// twice. Example: email a@b with a password typed gives just the email validation text.
		if (!isEmailEmpty && !validateEmail()) {
			if (message.length() != 0) {
				message = message + "\n" + getString(R.string.Validations_EmailValidationMessage);
			} else {
				message = getString(R.string.Validations_EmailValidationMessage);
			}
			valid = true;
		}
		// show error
		if (valid) {
			showError(message);
			return false;
		}
		return true;
	}
	
	/**
	 * This method shows Alert dialog.
	 * 
	 * @param message
	 *            Alert dialog message
	 */
	private void showError(String message) {
		// Each call creates a fresh dialog with the common alert title and one OK button, then
		// stores it in alertDialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.Alert_Header));
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setNeutralButton(
				getResources().getString(R.string.Btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses the dialog held in the field at click time, which is the last
						// one shown by showError.
						alertDialog.dismiss();
					}
				});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Validate Email ID which is entered by user with standard email address
	 * text pattern
	 * 
	 * @return True if user enter valid email address False if user not valid
	 *         email address
	 */
	private boolean validateEmail() {

		// This local flag shadows the field of the same name, so checking the email does not touch
		// the performTask gate.
		boolean flag = false;
		// Email id pattern
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(userEmail);

		// Match user entered email id with standard email id pattern
		if (matcher.matches()) {
			flag = matcher.matches();
		}
		return flag;
	}

	/**
	 * This method change language which is currently set in application for
	 * current user.
	 */
	private void changeLocale() {
		
		// Reads the Language of the current user's Settings row into Constants.LANGUAGE and
		// applies it with Utilities.setLocale; with no row the locale stays as it was. It needs
		// USER_ID set and the Settings row written, so UserOperationTask calls it after its
		// inserts.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.rawQuery("Select * From Settings where UserId="
				+ Constants.USER_ID, null);
		if (c.getCount() != 0) {

			if (c.moveToFirst()) {
				Constants.LANGUAGE = c.getString(c.getColumnIndex("Language"));
				Utilities.setLocale(Constants.LANGUAGE, getActivity());

			}
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * This method is used for login related all functionalities such as check
	 * user details available in local database or not, success full login action
	 * based on isUpdateSite or not, etc.
	 */
	private void userOperations() {

		// Runs on the UI thread from WebServiceTask.onPostExecute and parses the webResponse that
		// task stored.
		Gson gson = new Gson();
		validateUser = gson.fromJson(webResponse,
				GetValidateUserDetails.class);

		boolean isuser = Boolean.valueOf(validateUser.getIsValidUser());

		log.error("Check Response :: IsValidUser : " + isuser);
		// The max-failed-attempts flag is checked first, so a blocked account shows the blocked
		// message whatever the validity value says.
		if ((!validateUser.getsendMaxFailedPasswordAttemptEmail())) {
			if (isuser) {
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor c = db.query("User", null, "UPPER(EmailId)<>?", 
						new String[]{userEmail.toUpperCase()}, null, null, null);

				try {
					// Another user's data is present: USER_ID is pointed at that row so
					// UserOperationTask(true) can delete it if the user agrees in userExistDialog.
					// The progress dialog is closed first so the prompt can be seen.
					if ((c != null) && (c.moveToFirst())) { 
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						Constants.USER_ID = c
								.getInt(c.getColumnIndex("UserId"));
						userExistDialog();

					}

					else {
						// new User - logged in for first time
						flag = true;
						new UserOperationTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, false);
					}

				} catch (Exception e) {
					Log.e(TAG, "userOperations()", e);
					log.error("userOperations() - ", e);
				} finally {
					c.close();
					DatabaseManager.getInstance().closeDatabase();
				}
			} else {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Invalid credentials end the attempt: the progress dialog is closed, the gate
				// flag cleared and one of two messages shown depending on whether the user status
				// is reset.
				flag = false;
				if ("reset".equals(validateUser.getUserStatus()) || validateUser.getUserStatus() =="reset" ) {

					log.error(TAG + " userOperations : Password reset");

					showError(getResources().getString(
							R.string.sync_reset_password_serverside));

				} else {
					log.error(TAG + " userOperations : InvalidCredentials");
					showError(getResources().getString(
							R.string.Validations_InvalidCredentials));
				}
			}
		} else {
			log.error("userOperations : Account_Blocked");
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			flag = false;
			showError(getResources().getString(R.string.Account_Blocked));
		}

	}

	/**
	 * This method show alert dialog for when another existing user is already
	 * logged in and user want to login with same or another email address.
	 */
	private void userExistDialog() {
		// Not cancelable, so the user must choose. Yes sets flag and starts UserOperationTask with
		// true, which deletes the data of the USER_ID set in userOperations before storing the new
		// user; No only clears flag.
		AlertDialog.Builder uErDialog = new AlertDialog.Builder(getActivity());
		uErDialog.setTitle(R.string.Alert_Header);
		uErDialog.setMessage(R.string.Registration_AnotherUserAlreadyExists);
		uErDialog.setCancelable(false);
		uErDialog.setPositiveButton(R.string.btn_Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						flag = true;
						new UserOperationTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, true);
					}
				});

		uErDialog.setNegativeButton(R.string.btn_No,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						flag = false;
						dialog.dismiss();
					}
				});

		AlertDialog alert = uErDialog.create();
		alert.show();
	}

	private void performTask() {
		// Starts the guest-to-cloud upgrade only while flag is true; the flag is left false by
		// failed or declined logins in the normal chain.
		if (flag)
			new UpdateGuestUser().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Uploads the local guest profile to create the cloud user, then rewrites local records with
	 * the returned data. Its result codes differ from UserOperationTask's, where 3 means
	 * INVALID_USER_DETAILS rather than ERROR.
	 */
	private class UpdateGuestUser extends AsyncTask<Void, String, Integer> {

		public static final int ERROR = 3;
		public static final int START_TABBED_ACTIVITY = 0;
		public static final int INVALID_USER_DETAILS = 1;
		public static final int ACCOUNT_BLOCKED = 2;

		// Called before executing the asynchronous task to display
		// progressDialog with message
		protected void onPreExecute() {
			if (progressDialog == null)
				progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setMessage(getResources().getString(R.string.login_dialog_desc));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Method for all login related functionality such as check internet
		 * connection is alive or not, update GuestUser to CloudUser, updating
		 * data in local database, etc. Here in this task we have an one case of
		 * guest user where user already logged in local & have data as guest
		 * user and at the same time user also registered in cloud as a cloud
		 * user. So we are sending requested data of guest user to server and in
		 * response we are getting cloud users data, which is then used to
		 * update the local database.
		 */
		protected Integer doInBackground(Void... params) {

			// The result starts as ERROR, so no connection, IS_CLOUD being cleared meanwhile, or
			// any exception thrown below all end in the request-failed message.
			int result = ERROR;
			if (haveInternet()) {
				try {
					if (Constants.IS_CLOUD) {
						
						// Sends the local profile and settings with the entered credentials; the
						// returned JSON is parsed into newUserDetails, which every getUpdated
						// builder reads.
						String updateGuestUserResponse = callExistingUserWebService();
						Gson gson = new Gson();
						newUserDetails = gson.fromJson(updateGuestUserResponse,
								PostCreateNewUserDetails.class);

						if (newUserDetails != null && (!newUserDetails.getsendMaxFailedPasswordAttemptEmail())) {
							// A response without a FinalIdentifier yields INVALID_USER_DETAILS
							// without touching the database.
							if (newUserDetails.getFinalIdentifier() != null) {

								SQLiteDatabase db = DatabaseManager.getInstance()
										.openDatabase();

								// Server-provided email and encrypted password replace the local
								// ones in Constants; getAccessTokenJsonData reads them if a device
								// id has to be requested below.
								String deviceId = newUserDetails.getDeviceId();

								Constants.encryptedPassword = newUserDetails.getEncryptedPassword();
								Constants.EMAIL_ID = newUserDetails.getEmail();

								Cursor dcb = db.rawQuery(
										"Select * from User Where UserId="
												+ Constants.USER_ID, null);
								dcb.moveToFirst();

								// When the server gives no device id, the locally stored DeviceId
								// is kept unless it is null, missing or equal to the literal
								// checked below, in which case a new one is requested.
								// getDeviceIdForDevice returns an empty string on failure, and
								// that is then used as the id. When the server does give one,
								// APP_DEVICE_ID is left unchanged here.
								if (deviceId == null) {

									if (dcb.getCount() > 0 && dcb.getString((dcb.getColumnIndex("DeviceId"))) != null) {
										if(dcb.getString((dcb.getColumnIndex("DeviceId"))).equals("******"))
										{
											Constants.APP_DEVICE_ID = getDeviceIdForDevice(
													newUserDetails.getFinalIdentifier(), "AN",
													Utilities.getVersionNumber(1));
										}
										else
											Constants.APP_DEVICE_ID = dcb.getString((dcb
													.getColumnIndex("DeviceId")));
									} else {

										Constants.APP_DEVICE_ID = getDeviceIdForDevice(
												newUserDetails
														.getFinalIdentifier(),
												"AN", Utilities
														.getVersionNumber(1));

									}

								}
								// Tables whose Source and UpdatedSource values carry the old
								// source prefix; the loop below walks indexes 0 to 14, so its
								// bound must match the 15 names listed.
								String rly_income_tbnames[] = { "User",
										"Settings", "GlucoseSettings",
										"ASSettings",
										"DeviceClassDurationSettings",
										"Measurements", "ScaleMeasurements",
										"GlucoseMeasurements", "Medication",
										"UserDevices",
										"MeasurementMedicationRef",
										"DeviceClientRelationship",
										"ASMeasurementDetails",
										"ASMeasurements", "SleepMaster" };
								// The old prefix is the first 11 characters of the user's Source;
								// the new one is APP_TYPE_AND_VERSION followed by APP_DEVICE_ID.
								// Example: Source ABCDEFGHIJK-7 gives the old prefix ABCDEFGHIJK
								// and the LIKE pattern ABCDEFGHIJK%. A Source shorter than 11
								// characters throws, which the outer catch turns into ERROR.
								String old_dvcidval = null;
								String new_dvcidval = Constants.APP_TYPE_AND_VERSION
										+ Constants.APP_DEVICE_ID;
								Cursor UserCsr = db.query("User",
										new String[] { "Source" },
										"UserId=" + Constants.USER_ID, null,
										null, null, null);
								if (UserCsr != null && UserCsr.getCount() > 0) {
									UserCsr.moveToFirst();
									old_dvcidval = UserCsr.getString(0)
											.substring(0, 11);
									String old_dvcidpattern = old_dvcidval + "%";
									// Rows are selected when either column starts with the old
									// prefix; replace() then rewrites every occurrence in both
									// columns and leaves a column without it unchanged.
									for (int i = 0; i < 15; i++) {
										db.execSQL("Update "
												+ rly_income_tbnames[i]
												+ " Set Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where UserId = "
												+ Constants.USER_ID
												+ " And (Source like ? OR UpdatedSource like ?)",
												new Object[] { old_dvcidval,
														new_dvcidval,
														old_dvcidval,
														new_dvcidval,
														old_dvcidpattern,
														old_dvcidpattern });
									}

									// DeviceClientDetails is filtered only by the prefix, not by
									// UserId, so matching rows of every user are rewritten.
									db.execSQL("Update DeviceClientDetails Set Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where (Source like ? OR UpdatedSource like ?)",
											new Object[] { old_dvcidval,
													new_dvcidval,
													old_dvcidval,
													new_dvcidval,
													old_dvcidpattern,
													old_dvcidpattern });
									db.execSQL("Update SleepDetails Set Source = replace(Source, ?, ?) where UserId = "
											+ Constants.USER_ID
											+ " And (Source like ?)",
											new Object[] { old_dvcidval,
													new_dvcidval,
													old_dvcidpattern });
									// This user's queued sync records get the prefix replaced
									// inside RecordData without a LIKE filter, so every queued row
									// of the user is run through replace().
									db.execSQL("Update SynchronizationQueue Set RecordData = replace(RecordData, ?, ?) where UserId = "
											+ Constants.USER_ID,
											new Object[] { old_dvcidval,
													new_dvcidval });

									UserCsr.close();
								}

								// The profile rows are only updated when the User row exists;
								// otherwise the result is INVALID_USER_DETAILS, though the Source
								// rewrite above has already run.
								if (dcb.getCount() > 0) {

									// Order matters: getUpdateduserCV also sets IS_GUEST, the
									// names and FINAL_IDENTIFIER in Constants, and
									// getUpdatedSystemSettingsCV switches Constants.LANGUAGE, all
									// before the synchronization below starts.
									db.update("User", getUpdateduserCV(),
											"UserId=" + Constants.USER_ID, null);
									db.update("Settings",
											getUpdatedSystemSettingsCV(),
											"UserId=" + Constants.USER_ID, null);

									// Copies the server's activity sensor settings into
									// Constants.currentUserActivitySensorSettings when an
									// ASSettings row exists, then the settings helper writes that
									// shared object.
									ActivitySensorSettings updatedASSettings = getCurrentActivitySensorSettings(newUserDetails
											.getActivitySensorSettings());
									settingsDataHelper.updateASSettingsForHC(updatedASSettings);
									db.update("GlucoseSettings",
											getUpdatedGlucoseSettingsCV(),
											"UserId=" + Constants.USER_ID, null);

									// Each server duration entry updates the local row with the
									// same UserId and Duration; entries without a matching local
									// row are not inserted, as the update then affects zero rows.
									if (newUserDetails
											.getDeviceClassDurationSetting()
											.size() != 0) {

										for (int i = 0; i < newUserDetails
												.getDeviceClassDurationSetting()
												.size(); i++) {

											db.update("DeviceClassDurationSettings",
													getUpdatedDevicesettingsCV(i),
													"UserId=? and Duration=?",
													new String[] {
															""
																	+ Constants.USER_ID,
															newUserDetails
																	.getDeviceClassDurationSetting()
																	.get(i)
																	.getDuration() });

										}
									}

									// Marks this user as last active, then clears the flag on all
									// other users, so only this user's row keeps IsLastActive set.
									Cursor c = db
											.rawQuery(
													"Select * from User where UserId="
															+ Constants.USER_ID,
													null);
									if (c != null) {
										if (c.getCount() > 0) {
											if (c.moveToFirst()) {
												ContentValues cv = new ContentValues();
												cv.put("IsLastActive",
														true);

												db.update("User", cv,
														"UserId="
																+ Constants.USER_ID,
														null);
											}
										}
									}
									c.close();

									db.execSQL("Update User set IsLastActive=0 where UserId <>"
											+ Constants.USER_ID);
									// Both helpers open and close the database themselves, so the
									// local handle is closed only after they have run.
									insert_SyncRecordHistory();
									insertUserSyncSettings();
									DatabaseManager.getInstance().closeDatabase();
									// Clearing IS_CLOUD and IS_GUEST sends later login clicks
									// through the normal chain instead of this upgrade.
									Constants.IS_CLOUD = false;
									Constants.IS_GUEST = false;

									// The progress text switches to the synchronization message,
									// and startSynchronization runs on this background thread, so
									// the task result is only delivered after it returns.
									publishProgress(getString(R.string.Progress_Synchronization));
									ApplicationMgmt.closeTabbedActivity();
									new Synchronization(getActivity())
											.startSynchronization();
									result = START_TABBED_ACTIVITY;

								} else
									result = INVALID_USER_DETAILS;

							} else {

								result = INVALID_USER_DETAILS;
							}

						} else {

							result = ACCOUNT_BLOCKED;

						}
					}
				} catch (Exception e) {
					Log.e(TAG, "performTask()", e);
					log.error("performTask() - ", e);
				}
			}
			return result;

		}

		/**
		 * If publishProgress() method is called in doInBackground(), then this
		 * method will be called on UI thread with some message which will be
		 * set as a message for progress dialog.
		 */
		protected void onProgressUpdate(String... info) {
			// Runs on the UI thread with the text passed to publishProgress.
			progressDialog.setMessage(info[0]);
		}

		// Called after doInBackground() method completes its processing
		protected void onPostExecute(Integer result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			// Success sets IS_LANGUAGE, opens TabbedActivity and finishes the host; every other
			// code shows its message only while the activity is not finishing.
			if (result == START_TABBED_ACTIVITY) {
				Constants.IS_LANGUAGE=true;
				Intent tabbedActivity = new Intent(getActivity(),
						TabbedActivity.class);
				startActivity(tabbedActivity);
				getActivity().finish();
			} else if (result == INVALID_USER_DETAILS) {
				if (!getActivity().isFinishing())
					showError(getResources().getString(
							R.string.Validations_InvalidCredentials));
			} else if (result == ACCOUNT_BLOCKED) {
				if (!getActivity().isFinishing())
					showError(getResources().getString(
							R.string.Account_Blocked));
			} else if (result == ERROR) {
				if (!getActivity().isFinishing())
					showError(getResources().getString(
							R.string.ServerRequest_Msg_Failed));
			}
		}
	}

	/**
	 * This method reads current user's glucose settings from database into
	 * constants and returns them as a map.
	 * 
	 * @return Map having glucose settings of current user
	 */
	private Map<Object, Object> getGlucoseSettingsMap() {
		// Loads the first GlucoseSettings row of USER_ID into Constants and returns those values
		// as part of the create-user request. With no row the Constants keep their earlier values
		// and the map reports them. The time key is GLOBAL_TIME, not the column name.
		Map<Object, Object> map = new HashMap<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query("GlucoseSettings", null, "UserId="
				+ Constants.USER_ID, null, null, null, null);

		if (c.getCount() != 0 && c.moveToFirst() && !c.isAfterLast()) {
			Constants.DisplayUnit = c.getString(c.getColumnIndex("DisplayUnit"));
			Constants.TargetStartValue_mmol = c.getFloat(c.getColumnIndex("TargetStartValue_mmol"));
			Constants.TargetEndValue_mmol = c.getFloat(c.getColumnIndex("TargetEndValue_mmol"));
			Constants.TargetStartValue_mgdl = c.getFloat(c.getColumnIndex("TargetStartValue_mgdl"));
			Constants.TargetEndValue_mgdl = c.getFloat(c.getColumnIndex("TargetEndValue_mgdl"));
			Constants.GLOBAL_TIME = c.getString(c.getColumnIndex("GlobalTime"));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		map.put("DisplayUnit", Constants.DisplayUnit);
		map.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol);
		map.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol);
		map.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl);
		map.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl);
		map.put("GLOBAL_TIME", Constants.GLOBAL_TIME);
		return map;
	}

	/**
	 * This method reads current user's activity sensor settings from database
	 * into constants and returns them as a map.
	 * 
	 * @return Map having activity sensor settings of current user
	 */
	private Map<Object, Object> getASSettingsMap() {
		// Same pattern as getGlucoseSettingsMap for the step goal and stride lengths; these become
		// the ActivitySensorSettings part of the create-user request.
		Map<Object, Object> map = new HashMap<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query("ASSettings", null, "UserId="
				+ Constants.USER_ID, null, null, null, null);

		if (c.getCount() != 0 && c.moveToFirst() && !c.isAfterLast()) {
			Constants.GoalSteps = c.getInt(c.getColumnIndex("GoalSteps"));
			Constants.StrideWalkCm = c.getInt(c.getColumnIndex("StrideWalkCm"));
			Constants.StrideWalkFt = c.getInt(c.getColumnIndex("StrideWalkFt"));
			Constants.StrideWalkInch = c.getInt(c.getColumnIndex("StrideWalkInch"));
			Constants.StrideRunCm = c.getInt(c.getColumnIndex("StrideRunCm"));
			Constants.StrideRunFt = c.getInt(c.getColumnIndex("StrideRunFt"));
			Constants.StrideRunInch = c.getInt(c.getColumnIndex("StrideRunInch"));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		map.put("GoalSteps", Constants.GoalSteps);
		map.put("StrideWalkCm", Constants.StrideWalkCm);
		map.put("StrideWalkFt", Constants.StrideWalkFt);
		map.put("StrideWalkInch", Constants.StrideWalkInch);
		map.put("StrideRunCm", Constants.StrideRunCm);
		map.put("StrideRunFt", Constants.StrideRunFt);
		map.put("StrideRunInch", Constants.StrideRunInch);
		return map;
	}

	/**
	 * This method reads current user's system settings from database into
	 * constants and returns them as a map.
	 * 
	 * @return Map having system settings of current user
	 */
	private Map<Object, Object> getSystemSettingsMap() {
		// Same pattern for date, time and metric formats, language and first day of week; the
		// Language loaded here is also what createUserInfoMap sends as culture.
		Map<Object, Object> map = new HashMap<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query("Settings", null, "UserId="
				+ Constants.USER_ID, null, null, null, null);

		if (c.getCount() != 0 && c.moveToFirst() && !c.isAfterLast()) {
			Constants.DATE_FORMAT = c.getString(c.getColumnIndex("DateFormat"));
			Constants.TIME_FORMAT = c.getString(c.getColumnIndex("TimeFormat"));
			Constants.METRIC_FORMAT = c.getString(c.getColumnIndex("MetricFormat"));
			Constants.LANGUAGE = c.getString(c.getColumnIndex("Language"));
			Constants.FIRST_DAY_OF_WEEK = c.getInt(c.getColumnIndex("FirstDayOfWeek"));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		map.put("TimeFormat", Constants.TIME_FORMAT);
		map.put("DateFormat", Constants.DATE_FORMAT);
		map.put("MetricFormat", Constants.METRIC_FORMAT);
		map.put("Language", Constants.LANGUAGE);
		map.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
		return map;
	}

	/**
	 * This method reads current user's profile from database and sends it
	 * together with the entered credentials to the server for creating the
	 * cloud user.
	 * 
	 * @return Server response
	 * @throws IOException
	 */
	private String callExistingUserWebService() throws IOException {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query("User", null, "UserId=" + Constants.USER_ID,
				null, null, null, null);

		// Loads the stored profile into Constants before the request is built. DOB is stored as
		// milliseconds; its hour, minute, second and millisecond fields are cleared and the date
		// is formatted as yyyy-MM-dd'T'HH:mm:ss.SSS. With no User row the Constants keep their
		// earlier values.
		if (c.getCount() != 0 && c.moveToFirst() && !c.isAfterLast()) {
			long dob = c.getLong(c.getColumnIndex("DOB"));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(dob));
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date dobDate = new Date(calendar.getTimeInMillis());
			Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
					Locale.getDefault()).format(dobDate);
			Constants.HeightCM = c.getInt(c.getColumnIndex("HeightCM"));
			Constants.HeightInch = c.getInt(c.getColumnIndex("HeightInch"));
			Constants.HeightFeet = c.getInt(c.getColumnIndex("HeightFeet"));
			Constants.Gender = c.getInt(c.getColumnIndex("Gender"));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		// The response is kept in webResponse as well as returned to UpdateGuestUser.
		webResponse = new PostCreateNewUserService().callWebErvice(
				"https://sync.vendor.example/BHMCWebAPI/User/PostCreateNewUser/",
				createUserInfoMap());
		return webResponse;
	}

	/**
	 * This method creates the request data for creating the cloud user.
	 * 
	 * @return Map having user details and settings
	 */
	private Map<Object, Object> createUserInfoMap() {
		// The three settings maps each open and close the database and refresh Constants; culture
		// is put after getSystemSettingsMap has run, so it carries the stored language rather than
		// an older value. KeyIdentifier and DeviceClassDurationSetting are sent as null.
		Map<Object, Object> map = new HashMap<>();
		map.put("Email", userEmail);
		map.put("Password", userPassword);
		map.put("FirstName", Constants.FIRST_NAME);
		map.put("LastName", Constants.LAST_NAME);
		map.put("Gender", Constants.Gender);
		map.put("UserLevel", "Advanced");
		map.put("DOB", Constants.DOB);
		map.put("HeightCm", Constants.HeightCM);
		map.put("HeightFeet", Constants.HeightFeet);
		map.put("HeightInch", Constants.HeightInch);
		map.put("Source", Constants.APP_TYPE_AND_VERSION);
		map.put("IsCreateFromIPhone", true);
		map.put("IsAlreadyCloudUser", true);
		map.put("KeyIdentifier", null);
		map.put("Settings", getSystemSettingsMap());
		map.put("GlucoseSettings", getGlucoseSettingsMap());
		map.put("ActivitySensorSettings", getASSettingsMap());
		map.put("DeviceClassDurationSetting", null);
		map.put("culture", Constants.LANGUAGE);
		return map;
	}

	/**
	 * This method gets updated system settings details & sets values in
	 * content values.
	 * 
	 * @return Content value having details of system settings if available
	 *         otherwise empty content value
	 */
	private ContentValues getUpdatedSystemSettingsCV() {
		// Builds the Settings update from the server response, but only when a local Settings row
		// exists; otherwise the returned values are empty. FirstDayOfWeek comes from the local
		// constant rather than the response, and Constants.LANGUAGE is switched to the server
		// language.
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.rawQuery("Select * From Settings where UserId="
				+ Constants.USER_ID, null);

		if (c.getCount() != 0) {

			if (c.moveToFirst()) {
				cv.put("UserId", Constants.USER_ID);
				cv.put("DateFormat", newUserDetails.getSettings()
						.getDateFormat());
				cv.put("TimeFormat", newUserDetails.getSettings()
						.getTimeFormat());
				cv.put("MetricFormat", newUserDetails.getSettings()
						.getMetricFormat());
				cv.put("Language", newUserDetails.getSettings().getLanguage());
				cv.put("Version", newUserDetails.getSettings().getVersion());
				cv.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
				cv.put("GlobalTime", newUserDetails.getSettings()
						.getGlobalTime());
				cv.put("CreatedDate", newUserDetails.getSettings()
						.getCreatedDate());
				cv.put("UpdatedDate", newUserDetails.getSettings()
						.getUpdatedDate());
				cv.put("Revision", newUserDetails.getSettings().getRevision());
				cv.put("DeletedDate", newUserDetails.getSettings()
						.getDeletedDate());
				cv.put("IsDeleted", newUserDetails.getSettings()
						.getIsDeleted());
				cv.put("IsNewRecord", newUserDetails.getSettings()
						.getIsNewRecord());
				cv.put("Source", newUserDetails.getSettings().getSource());
				Constants.LANGUAGE = newUserDetails.getSettings().getLanguage();
			}
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return cv;
	}

	/**
	 * This method gets updated glucose settings details & sets values in
	 * content values.
	 * 
	 * @return Content value having details of glucose settings if available
	 *         otherwise empty content value
	 */
	private ContentValues getUpdatedGlucoseSettingsCV() {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.rawQuery("Select * From GlucoseSettings where UserId="
				+ Constants.USER_ID, null);

		// Filled only when the user has a GlucoseSettings row; the four targets are converted with
		// Double.valueOf and IsNewRecord is stored as true whatever the server says.
		if (c.getCount() != 0) {

			if (c.moveToFirst()) {
				cv.put("UserId", Constants.USER_ID);
				cv.put("DisplayUnit", newUserDetails.getGlucoseSettings()
						.getDisplayUnit());
				cv.put("TargetStartValue_mmol", Double.valueOf(newUserDetails.getGlucoseSettings()
						.getTargetStartValue_mmol()));
				cv.put("TargetEndValue_mmol", Double.valueOf(newUserDetails.getGlucoseSettings()
						.getTargetEndValue_mmol()));
				cv.put("TargetStartValue_mgdl", Double.valueOf(newUserDetails.getGlucoseSettings()
						.getTargetStartValue_mgdl()));
				cv.put("TargetEndValue_mgdl", Double.valueOf(newUserDetails.getGlucoseSettings()
						.getTargetEndValue_mgdl()));
				cv.put("Revision", newUserDetails.getGlucoseSettings()
						.getRevision());
				cv.put("IsDeleted", newUserDetails.getGlucoseSettings()
						.getIsDeleted());
				cv.put("IsNewRecord", true);
				cv.put("GlobalTime", newUserDetails.getGlucoseSettings()
						.getGlobalTime());
				cv.put("Source", newUserDetails.getGlucoseSettings().getSource());
			}
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return cv;
	}

	/**
	 * This method gets updated asSetting details & sets values in content
	 * values.
	 * 
	 * @return Content value having details of asSetting if available otherwise
	 *         empty content value
	 */
	private ContentValues getUpdatedAsSettingCV() {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.rawQuery("Select * From ASSettings where UserId="
				+ Constants.USER_ID, null);

		if (c.getCount() != 0) {

			if (c.moveToFirst()) {
				cv.put("UserId", Constants.USER_ID);
				cv.put("WeightPound", newUserDetails
						.getActivitySensorSettings().getWeightPound());
				cv.put("WeightKg", newUserDetails.getActivitySensorSettings()
						.getWeightKg());
				cv.put("StrideWalkCM", newUserDetails.getActivitySensorSettings()
						.getStrideWalkCM());
				cv.put("StrideWalkFt", newUserDetails.getActivitySensorSettings()
						.getStrideWalkFt());
				cv.put("StrideWalkInch", newUserDetails
						.getActivitySensorSettings().getStrideWalkInch());
				cv.put("StrideRunCM", newUserDetails.getActivitySensorSettings()
						.getStrideRunCM());
				cv.put("StrideRunFt", newUserDetails.getActivitySensorSettings()
						.getStrideRunFt());
				cv.put("StrideRunInch", newUserDetails
						.getActivitySensorSettings().getStrideRunInch());
				cv.put("CreatedDate", newUserDetails.getActivitySensorSettings()
						.getCreatedDate());
				cv.put("UpdatedDate", newUserDetails.getActivitySensorSettings()
						.getUpdatedDate());
				cv.put("Revision", newUserDetails.getActivitySensorSettings()
						.getRevision());
				cv.put("DeletedDate", newUserDetails
						.getActivitySensorSettings().getDeletedDate());
				cv.put("IsDeleted", newUserDetails.getActivitySensorSettings()
						.getIsDeleted());
				cv.put("IsNewRecord", newUserDetails
						.getActivitySensorSettings().getIsNewRecord());
				cv.put("GlobalTime", newUserDetails.getActivitySensorSettings().getGlobalTime());
				cv.put("Source", newUserDetails.getActivitySensorSettings().getSource());
			}
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return cv;
	}

	/* Activity Sensor Setting */
	/**
	 * This method copies the given activity sensor settings into the current
	 * user's activity sensor settings if the user has a settings record.
	 * 
	 * @param currentUserActivitySensorSettings
	 *            Contains all activity sensor setting details
	 */
	private ActivitySensorSettings getCurrentActivitySensorSettings(ActivitySensorSettings currentUserActivitySensorSettings) {
		// Whether an ASSettings row exists decides if the fields are copied; the shared Constants
		// object is returned either way, unchanged when there is no row. Exceptions are logged and
		// the database is closed in finally.
		String query = "Select * From ASSettings where UserId=" + Constants.USER_ID;

		Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
		try {

			if (c.getCount() != 0) {
				if (c.moveToFirst()) {
					Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
					Constants.currentUserActivitySensorSettings.setGoalSteps(currentUserActivitySensorSettings
									.getGoalSteps());
					Constants.currentUserActivitySensorSettings.setGoalUnit(currentUserActivitySensorSettings
							.getGoalUnit());
					Constants.currentUserActivitySensorSettings.setGoalSleep(currentUserActivitySensorSettings
							.getGoalSleep());

					Constants.currentUserActivitySensorSettings.setWeightKg(currentUserActivitySensorSettings
									.getWeightKg());
					Constants.currentUserActivitySensorSettings
							.setWeightPound(currentUserActivitySensorSettings.getWeightPound());
					Constants.currentUserActivitySensorSettings.setStrideWalkCM(currentUserActivitySensorSettings
									.getStrideWalkCM());
					Constants.currentUserActivitySensorSettings.setStrideWalkFt(currentUserActivitySensorSettings
									.getStrideWalkFt());
					Constants.currentUserActivitySensorSettings.setStrideWalkInch(currentUserActivitySensorSettings
									.getStrideWalkInch());
					Constants.currentUserActivitySensorSettings.setStrideRunCM(currentUserActivitySensorSettings
									.getStrideRunCM());
					Constants.currentUserActivitySensorSettings.setStrideRunFt(currentUserActivitySensorSettings.getStrideRunFt());
					Constants.currentUserActivitySensorSettings.setStrideRunInch(currentUserActivitySensorSettings.getStrideRunInch());
					Constants.currentUserActivitySensorSettings.setCreatedDate(currentUserActivitySensorSettings.getCreatedDate());
					Constants.currentUserActivitySensorSettings.setRevision(currentUserActivitySensorSettings.getRevision());
					Constants.currentUserActivitySensorSettings.setDeletedDate(currentUserActivitySensorSettings.getDeletedDate());
					Constants.currentUserActivitySensorSettings.setIsDeleted(currentUserActivitySensorSettings.getIsDeleted());
					Constants.currentUserActivitySensorSettings.setIsNewRecord(currentUserActivitySensorSettings.getIsNewRecord());
					Constants.currentUserActivitySensorSettings.setSource(currentUserActivitySensorSettings.getSource());
					Constants.currentUserActivitySensorSettings.setUpdatedSource(currentUserActivitySensorSettings.getUpdatedSource());
					Constants.currentUserActivitySensorSettings.setAlarmStatus(currentUserActivitySensorSettings.getAlarmStatus());
					Constants.currentUserActivitySensorSettings.setAlarmHour(currentUserActivitySensorSettings.getAlarmHour());
					Constants.currentUserActivitySensorSettings.setAlarmMinute(currentUserActivitySensorSettings.getAlarmMinute());
					Constants.currentUserActivitySensorSettings.setMacAddress(currentUserActivitySensorSettings.getMacAddress());
					Constants.currentUserActivitySensorSettings.setOver100PctGoal(currentUserActivitySensorSettings
									.getOver100PctGoal());
					Constants.currentUserActivitySensorSettings.setActiveMode(currentUserActivitySensorSettings.getActiveMode());
					Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(currentUserActivitySensorSettings.getCalorieBurnedPerStep());
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,
					"getCurrentActivitySensorSettings : " + e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return Constants.currentUserActivitySensorSettings;
	}
	
	/**
	 * Constants are updated from the response before the row check, so IS_GUEST, the names,
	 * FINAL_IDENTIFIER and encryptedPassword change even when no User row exists; the values are
	 * only filled when it does.
	 */
	private ContentValues getUpdateduserCV() throws ParseException {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.rawQuery("Select * From User where UserId="
				+ Constants.USER_ID, null);

			Constants.IS_GUEST = false;
			
			Constants.FIRST_NAME = newUserDetails.getFirstName();
			Constants.LAST_NAME = newUserDetails.getLastName();
			Constants.FINAL_IDENTIFIER = newUserDetails.getFinalIdentifier();
			Constants.encryptedPassword = newUserDetails.getEncryptedPassword();

			if (c.getCount() != 0) {

				if (c.moveToFirst()) {
					cv.put("UserId", Constants.USER_ID);
					cv.put("FirstName", newUserDetails.getFirstName());
					cv.put("LastName", newUserDetails.getLastName());
					cv.put("Gender", newUserDetails.getGender());
					cv.put("HeightCM", newUserDetails.getHeightCm());
					cv.put("HeightFeet", newUserDetails.getHeightFeet());
					cv.put("HeightInch", newUserDetails.getHeightInch());
					cv.put("EMailId", newUserDetails.getEmail());
					// The Password column receives the encrypted password from the server, not the
					// typed one.
					cv.put("Password", newUserDetails.getEncryptedPassword());
					cv.put("IsGuestUser", Constants.IS_GUEST);
					cv.put("ShowTutorial", true);
					cv.put("GlobalTime", newUserDetails.getGlobalTime());
					cv.put("FinalIdentifier", newUserDetails.getFinalIdentifier());
					// DeviceId is the APP_DEVICE_ID chosen earlier in UpdateGuestUser.
					cv.put("DeviceId", Constants.APP_DEVICE_ID);
					cv.put("Source", newUserDetails.getSource());
				}
			}
		
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return cv;
	}

	/**
	 * This method gets updated device setting details & sets values in content
	 * values.
	 * 
	 * @return Content value having details of device setting at given index
	 */
	private ContentValues getUpdatedDevicesettingsCV(int index) {
		// Values for the duration entry at index, which must lie within the list; Revision is
		// taken from the top-level response, not from the entry.
		ContentValues cv = new ContentValues();

		cv.put("UserId", Constants.USER_ID);
		cv.put("DeviceClassId", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getDeviceClassId());
		cv.put("Duration", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getDuration());
		cv.put("StartTime", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getStartTime());
		cv.put("EndTime", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getEndTime());
		cv.put("CreatedDate", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getCreatedDate());
		cv.put("UpdatedDate", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getUpdatedDate());
		cv.put("Revision", newUserDetails.getRevision());
		cv.put("DeletedDate", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getDeletedDate());
		cv.put("GlobalTime", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getGlobalTime());
		cv.put("Source", newUserDetails.getDeviceClassDurationSetting().get(index)
				.getSource());
		return cv;
	}

	/**
	 * This method insert all records of SyncRecordHistory tables.
	 */
	private void insert_SyncRecordHistory() {
		// One history row per listed table, each starting at LastsyncHistoryID 0 for the current
		// USER_ID.
		syncHistoryTableName("ASSettings");
		syncHistoryTableName("DeviceClassDurationSettings");
		syncHistoryTableName("GlucoseMeasurement");
		syncHistoryTableName("GlucoseSettings");
		syncHistoryTableName("MeasurementMedicationRef");
		syncHistoryTableName("Measurements");
		syncHistoryTableName("Medication");
		syncHistoryTableName("ScaleMeasurement");
		syncHistoryTableName("User");
		syncHistoryTableName("Settings");
		syncHistoryTableName("UserDevices");
		syncHistoryTableName("UserTargetWeight");
		syncHistoryTableName("UserWHRManagement");
		syncHistoryTableName("ASMeasurements");
		syncHistoryTableName("ASMeasurementDetails");
		syncHistoryTableName("SleepDetails");
		syncHistoryTableName("SleepMaster");
		syncHistoryTableName("PdfExportStatistics");
	}

	/**
	 * This method inserts a SyncRecordHistory record for the given table.
	 * 
	 * @param tblName : Table name
	 */
	private void syncHistoryTableName(String tblName) {
		// Opens and closes the database per table, so each of the 18 calls above takes its own
		// handle.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues cv = new ContentValues();
		cv.put("TableName", tblName);
		cv.put("LastsyncHistoryID", 0);
		cv.put("UserId", Constants.USER_ID);
		db.insert("SyncRecordHistory", null, cv);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * This method insert records of user sync setting table for current user.
	 */
	private void insertUserSyncSettings() {
		// Default sync settings for the current USER_ID: auto sync on, interval 30, wireless on,
		// mobile data and roaming off.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		ContentValues contentValues = new ContentValues();

		contentValues.put("UserId", Constants.USER_ID);
		contentValues.put("IsAutoSync", true);
		contentValues.put("SyncTimeInterval", 30);
		contentValues.put("IsDeleted", 0);
		contentValues.put("Wireless", true);
		contentValues.put("MobileDataConnection", false);
		contentValues.put("Roaming", false);

		db.insert("UserSyncSettings", null, contentValues);

		DatabaseManager.getInstance().closeDatabase();

	}

	/**
	 * Builds the token request JSON by string concatenation from Constants.EMAIL_ID and
	 * Constants.encryptedPassword, so both must be set first. Example with true and identifier F1:
	 * {"UserName":"…","Password":"…","FinalIdentifier":"F1","LoginPlatform":"Android"}; false adds
	 * CurrentAccessToken with the field value.
	 */
	private String getAccessTokenJsonData(boolean isGetAccessToken,
			String finalIdentifier) {
		String jsonString = "";
		if (isGetAccessToken) {
			jsonString = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";
			jsonString = jsonString + "\"Password\":\"" + Constants.encryptedPassword + "\",";
			jsonString = jsonString + "\"FinalIdentifier\":\""
					+ finalIdentifier + "\",";
			jsonString = jsonString + "\"LoginPlatform\":\"Android\"";
		} else {
			jsonString = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";
			jsonString = jsonString + "\"Password\":\"" + Constants.encryptedPassword + "\",";
			jsonString = jsonString + "\"FinalIdentifier\":\""
					+ finalIdentifier + "\",";
			jsonString = jsonString + "\"LoginPlatform\":\"Android\",";
			jsonString = jsonString + "\"CurrentAccessToken\":\""
					+ currentAccessToken + "\"";
		}

		jsonString = jsonString + "}";
		return jsonString;
	}

	/**
	 * Three calls in order: get an access token, use it to fetch the device id, then expire the
	 * token. Only a token response whose user status is Valid returns the id; any other status or
	 * any exception gives an empty string, which the callers store as the device id.
	 */
	private String getDeviceIdForDevice(String finalIdentifier,
			String devicePlatform, String appVersion) {
		try {
			String getAccessTokenResponse = GetAccessTokenService
					.callWebErvice((getAccessTokenJsonData(true, finalIdentifier)));
			Log.i(TAG, "Get Access Token Response received");

			Gson gson = new Gson();
			AccessToken accessToken = gson.fromJson(getAccessTokenResponse,
					AccessToken.class);

			if (accessToken.getUserStatus().equals("Valid")) {

				currentAccessToken = accessToken.getAccessToken();
				String deviceId = GetDeviceIdService.getDeviceIdForDevice(
						finalIdentifier, devicePlatform, appVersion,
						currentAccessToken);
				String expireAccessTokenResponse = ExpireAccessTokenService
						.callWebErvice((getAccessTokenJsonData(false,
								finalIdentifier)));
				Log.i(TAG, "Expired Access Token Response : "
						+ expireAccessTokenResponse);
				return deviceId;
			}
		} catch (Exception e) {
			Log.e(TAG, "getDeviceIdForDevice()", e);
			log.error("getDeviceIdForDevice() - ", e);
		}
		return "";
	}

	/**
	 * This method check internet connection is available or not.
	 * 
	 * @return <b>true</b> - if internet connection is available <b>false</b> -
	 *         if internet connection is not available
	 */
	private boolean haveInternet() {

		// Online means an active network exists and reports isConnected; no active network counts
		// as offline.
		NetworkInfo info = ((ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		if (info == null || !info.isConnected())
			return false;

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sets the shared IS_NEW_TASK flag whenever this fragment is destroyed.
		Constants.IS_NEW_TASK = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (settingsDataHelper == null)
			settingsDataHelper = new SettingsDataHelper(getActivity());
	}

	/**
	 * This method check available user and based on those available users
	 * details it manage guest user functionality also.
	 */
	private void checkLoginUser() {
		// Looks at the first stored User row and sets USER_ID from it. A guest row leads to a
		// prompt about replacing the guest; an empty table goes straight to CheckSyncVersion.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor c = db.query("User", null, null, null, null, null, null);
			Log.i(TAG, "User Count : " + c.getCount());
			if (c.getCount() > 0 && c.moveToFirst()) {
				Constants.USER_ID = c.getInt(c.getColumnIndex("UserId"));
				// Copied into final locals so the dialog listeners can still use them after the
				// cursor is closed below.
				final int isSafeLogin = c.getInt(c
						.getColumnIndex("SafeLogin"));
				final String safeLoginPIN = c.getString(c
						.getColumnIndex("SafeLoginPIN"));
				final int isGuestUser = c.getInt(c
						.getColumnIndex("IsGuestUser"));

				if (c.getInt(c.getColumnIndex("IsGuestUser")) == 1) {

					final AlertDialog.Builder uErDialog = new AlertDialog.Builder(
							getActivity());
					uErDialog.setTitle(R.string.Alert_Header);
					uErDialog
							.setMessage(
									R.string.Registration_GuestUserAlreadyExists)
							.setNegativeButton(
									R.string.btn_No,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

					uErDialog
							.setCancelable(false)
							.setPositiveButton(
									R.string.btn_Yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// On Yes, a guest with safe login enabled and a
											// non-empty PIN must first pass the PIN dialog;
											// otherwise the guest data is deleted right away and
											// the chain continues with CheckSyncVersion.
											if ((isGuestUser == 1)
													&& (isSafeLogin == 1)
													&& (safeLoginPIN != null)
													&& (safeLoginPIN
															.length() > 0)) {
												showCodeLockAlertDialog(
														true,
														START_SYNC);

											} else {

												new DeleteExistingUserTask()
														.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																START_SYNC);
											}
										}
									});
					AlertDialog alert = uErDialog.create();
					alert.show();

				} else {
					if ((isGuestUser == 1) && (isSafeLogin == 1)
							&& (safeLoginPIN != null)
							&& (safeLoginPIN.length() > 0)) {
						showCodeLockAlertDialog(false, START_SYNC);
					} else {
						new CheckSyncVersion().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					}
				}
			} else {
				// No stored user, so the chain goes straight to the version check and credential
				// validation.
				new CheckSyncVersion().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}

			if (c != null) {
				c.close();
			}

		} catch (Exception e) {
			// Errors are only printed; the database is still closed in finally when it is open.
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
	}

	/**
	 * This method show alert dialog for pin locksystem for entering more secure
	 * login system.
	 * 
	 * @param isRegisteredUser - true to delete the existing user before synchronization, false to start synchronization directly
	 * @param actionToBeDone - action after successful pin entry i.e. start synchronization or nothing
	 */
	private void showCodeLockAlertDialog(boolean isRegisteredUser, final int actionToBeDone) {

		// The entered PIN is compared exactly with the stored SafeLoginPIN of USER_ID. On a match
		// the dialog closes and, for START_SYNC, either the existing user is deleted first
		// (isRegisteredUser true) or CheckSyncVersion starts directly. A wrong PIN shows a toast
		// and leaves the dialog open; an empty stored PIN does nothing.
		final PinDialog pinDialog = new PinDialog(getActivity(),
				new PinDialog.PinDialogListener() {

					public void onOk(final Dialog dialog, final String pin) {

						SQLiteDatabase db = null;
						try {
							db = DatabaseManager.getInstance().openDatabase();
							Cursor cursor = db
									.rawQuery(
											"Select SafeLoginPIN from User where UserId="
													+ Constants.USER_ID, null);

							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								String safeLoginPin = cursor.getString(cursor
										.getColumnIndex("SafeLoginPIN"));
								if ((safeLoginPin != null)
										&& (safeLoginPin.length() > 0)) {
									if (safeLoginPin.equals(pin)) {
										dialog.dismiss();
										if (actionToBeDone == START_RATE_ACTIVITY) {

										} else if (actionToBeDone == START_ACTIVITY_SENSOR_ACTIVITY) {

										} else if (actionToBeDone == START_SYNC) {

											if (isRegisteredUser) {
												new DeleteExistingUserTask()
														.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																actionToBeDone);
											} else {
												new CheckSyncVersion()
														.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																(Void[]) null);
											}

										}

									} else {
										Toast.makeText(
												getActivity(),
												getString(R.string.SecurityPIN_Lbl_InvalidPIN),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
							if (cursor != null) {
								cursor.close();
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (db != null && db.isOpen()) {
								DatabaseManager.getInstance()
										.closeDatabase();
							}
						}
					}

					// Cancel only closes the dialog, so the login chain stops there.
					public void onCancel(final Dialog dialog) {
						dialog.dismiss();
					}
				}, true, true);
		pinDialog.show();
	}

	/**
	 * Action codes passed through DeleteExistingUserTask as its parameter and returned as its
	 * result.
	 */
	private static final int START_RATE_ACTIVITY = 1;
	private static final int START_ACTIVITY_SENSOR_ACTIVITY = 2;
	private static final int START_SYNC = 3;

	/**
	 * This class deletes the existing user's records during guest user to registered user process.
	 */
	private class DeleteExistingUserTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * Deletes the stored user through userDataHelper and clears the per-user Constants, then
		 * hands back the action code it was given. Unlike deleteUserDetails it leaves IS_GUEST as
		 * it is.
		 */
		protected Integer doInBackground(Integer... params) {

			userDataHelper.deleteUser(Constants.USER_ID, getActivity());
			Constants.USER_ID = 0;
			Constants.PASSWORD = "";
			Constants.FIRST_NAME = "";
			Constants.LAST_NAME = "";
			Constants.DOB = "";
			Constants.HeightCM = 0;
			Constants.HeightFeet = 0;
			Constants.HeightInch = 0;
			Constants.IS_CLOUD = false;
			Constants.Gender = 0;
			Constants.FINAL_IDENTIFIER = "";
			Constants.APP_DEVICE_ID = null;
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
			// A fresh settings object replaces the shared one so later setters start from its
			// defaults.
			Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

			return params[0];
		}

		protected void onPostExecute(Integer result) {
			if (result == START_RATE_ACTIVITY) {

			} else if (result == START_SYNC) {
				// START_SYNC continues the login chain with the version check.
				new CheckSyncVersion().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}
	}

	/**
	 * This class check synchronization version & based on version manage its functionality.
	 */
	private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

		/**
		 * Inside this class START_SYNC means 7 and shadows the outer START_SYNC of 3.
		 */
		private static final int DEFAULT = 0;
		private static final int START_SYNC = 7;
		private static final int SYNC_VERSION_NOT_MATCHED = 8;
		private static final int ERROR = 9;

		protected Integer doInBackground(Void... params) {

			String checkVersionResponse = null;
			int result = DEFAULT;
			try {
				checkVersionResponse = CheckSyncVersionService.callWebErvice();
				log.error("Synchronization Version Response : " + checkVersionResponse);

				// A response containing a Message key counts as a server error. Otherwise
				// Boolean.valueOf decides: the text true, in any letter case, means the versions
				// match, and any other text means they do not. A null response throws and becomes
				// ERROR.
				if (checkVersionResponse.contains("\"Message\"")) {
					log.error("Response contain message : Other Error");
					result = ERROR;
				} else {
					if (Boolean.valueOf(checkVersionResponse)) {
						log.error("Synchronization Version Match");
						result = START_SYNC;
					} else if (!Boolean.valueOf(checkVersionResponse)) {
						log.error("Synchronization Version Not Match");
						result = SYNC_VERSION_NOT_MATCHED;
					} else {
						log.error("Getting Other Error");
						result = ERROR;
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "CheckSyncVersion", e);
				log.error("CheckSyncVersion - ", e);
				result = ERROR;
			}

			return result;
		}

		protected void onPreExecute() {
			log.error("Check Synchronization Version");

		}

		protected void onPostExecute(Integer result) {

			if (result == SYNC_VERSION_NOT_MATCHED) {
				if (!getActivity().isFinishing())
					showError(getResources()
							.getString(
									R.string.Synchronization_Version_NotMatched));

			} else if (result == START_SYNC) {
				// Matching versions continue with credential validation.
				new WebServiceTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

			} else if (result == ERROR) {
				if (!getActivity().isFinishing())
					showError(getResources().getString(
							R.string.ServerRequest_Msg_Failed));
			}
		}
	}

	/**
	 * This class validates the entered credentials with the server and then
	 * processes the response.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set when the request throws; onPostExecute then returns early because the error dialog
		 * was already posted.
		 */
		private boolean requestFailed = false;

		protected void onPreExecute() {

			if (progressDialog == null)
				progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setMessage(getResources().getString(R.string.login_dialog_desc));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected Void doInBackground(Void... params) {

			try {
				log.error("Calling Webservice GetValidateUserService");
				// Stores the raw validation response in webResponse for userOperations.
				webResponse = GetValidateUserService.callWebErvice(userEmail,
						userPassword);
			} catch (Exception e) {
				Log.e(TAG, "WebServiceTask", e);
				log.error("WebServiceTask - ", e);
				requestFailed = true;
				// On failure the error dialog is posted to the UI thread, and onPostExecute then
				// skips userOperations.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						showError(getResources().getString(
								R.string.ServerRequest_Msg_Failed));
					}
				});
			}
			return null;
		}

		protected void onPostExecute(Void param) {
			if (requestFailed)
				return;
			try {
				log.error("Getting Response from Webservice");
				// Runs on the UI thread; a parse or database exception there, such as one from an
				// empty response, ends in the failure dialog.
				userOperations();

			} catch (Exception e) {
				Log.e(TAG, "WebServiceTask", e);
				log.error("WebServiceTask - ", e);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!getActivity().isFinishing())
					showError(getResources().getString(
							R.string.ServerRequest_Msg_Failed));
			}
		}
	}

	/**
	 * This class manages all login operation functionality based on success
	 * login response.
	 */
	private class UserOperationTask extends
			AsyncTask<Boolean, String, Integer> {

		/**
		 * Result codes for onPostExecute; they differ from UpdateGuestUser's codes of the same
		 * names.
		 */
		public static final int START_TABBED_ACTIVITY = 0;
		public static final int START_DEVICE_SCREEN = 1;
		public static final int UPDATE_SITE_USER = 2;
		public static final int INVALID_USER_DETAILS = 3;
		public static final int ERROR = 4;
		boolean validUser;

		protected void onPreExecute() {

			// validUser is reset on each run because onPostExecute reads it to choose the
			// invalid-login message.
			validUser = false;

			if (progressDialog == null)
				progressDialog = new ProgressDialog(getActivity());
			// When WebServiceTask's dialog is still showing it is reused as is, keeping the
			// progress visible across both tasks.
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(
						R.string.login_dialog_desc));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		protected Integer doInBackground(Boolean... params) {

			// true comes from the replace prompt in userExistDialog and deletes the current
			// USER_ID's data before the new user is stored.
			if (params[0])
				deleteUserDetails();

			try {
				Gson gson = new Gson();
				// webResponse is parsed again here rather than reusing the object built in
				// userOperations.
				validateUser = gson.fromJson(
						webResponse, GetValidateUserDetails.class);

				validUser = Boolean.valueOf(validateUser.getIsValidUser());
				boolean isUpdateSiteUser = Boolean.valueOf(validateUser.getIsUpdateSiteUser());
				String cloud_deviceId = validateUser.getDeviceId();
				if ((validateUser != null) && (validUser)) {

					// Fills Constants with the server profile and settings before any row is
					// written.
					setDetails();
					// An update-site user gets UPDATE_SITE_USER without database changes, which
					// leads to the personal info screen.
					if (!isUpdateSiteUser) {
						// add in database
						SQLiteDatabase db = DatabaseManager.getInstance()
								.openDatabase();
						// The local row is looked up by FinalIdentifier: none means first login on
						// this device and an insert path ending in START_DEVICE_SCREEN, one means
						// the update path ending in START_TABBED_ACTIVITY.
						String cloud_finalidnt = "Select * from User Where FinalIdentifier=?";
						Cursor rslt = db.rawQuery(cloud_finalidnt,
								new String[] { String.valueOf(validateUser.getFinalIdentifier()) });

						rslt.moveToFirst();

						if (cloud_deviceId == null) {
							// A User row with a null or empty DeviceId leads to a new id from the
							// server.
							if (rslt.getCount() > 0 && !TextUtils.isEmpty(rslt.getString((rslt.getColumnIndex("DeviceId")))))
								cloud_deviceId = rslt.getString((rslt
										.getColumnIndex("DeviceId")));
							else
								cloud_deviceId = getDeviceIdForDevice(
										validateUser.getFinalIdentifier(), "AN",
										Utilities.getVersionNumber(1));
						}
						// The chosen id is stored before getUserContentValues runs, which writes
						// it into the new row.
						Constants.APP_DEVICE_ID = cloud_deviceId;
						if (rslt.getCount() == 0) {

							log.error("Insert values in Database Start");
							// The User row is inserted first and then read back by FinalIdentifier
							// to learn its generated UserId, which every later settings row uses.
							// getUserContentValues throws on an unparsable DOB or GlobalTime,
							// which ends the task with ERROR.
							db.insert("User", null, getUserContentValues());
							Cursor res = db
									.rawQuery(
											"Select * from User Where FinalIdentifier=?",
											new String[] { String.valueOf(validateUser
													.getFinalIdentifier()) });

							res.moveToFirst();
							Constants.USER_ID = res.getInt(res
									.getColumnIndex("UserId"));
							res.close();

							db.insert("Settings", null,
									getSystemSettingContentValues());
							// Writes the activity sensor settings through settingsDataHelper; its
							// own exceptions are swallowed, so the login goes on without that row
							// if it fails.
							insertActivitySensorSettings(validateUser.getActivitySensorSettings());
							// One DeviceClassDurationSettings row per server entry.
							for (int i = 0; i < validateUser
									.getDeviceClassDurationSetting().size(); i++) {

								db.insert("DeviceClassDurationSettings", null,
										getDeviceClassSettingContentValues(i));
							}

							db.insert("GlucoseSettings", null,
									getGlucoseSettingsContentValues());

							Cursor c = db
									.rawQuery(
											"Select * from User where UserId="
													+ Constants.USER_ID, null);
							if (c != null) {
								if (c.getCount() > 0) {
									if (c.moveToFirst()) {
										ContentValues cv = new ContentValues();
										cv.put("IsLastActive", true);

										db.update(
												"User",
												cv,
												"UserId="
														+ Constants.USER_ID,
												null);
									}
								}
							}
							c.close();
							rslt.close();
							db.execSQL("Update User set IsLastActive=0 where UserId <>"
									+ Constants.USER_ID);
							DatabaseManager.getInstance().closeDatabase();
							// Called after this handle is closed because both helpers open and
							// close the database themselves.
							insert_SyncRecordHistory();
							insertUserSyncSettings();
							// The locale switch that follows reads the Settings row inserted
							// above, so it must come after the inserts.
							log.error("Insert values in Database Finish");

							// To change the language first time in a app
							changeLocale();
							ApplicationMgmt.closeTabbedActivity();

							// The progress text switches to the synchronization message before the
							// blocking synchronization call below.
							publishProgress(getString(R.string.Progress_Synchronization));
							log.error("Synchronization Start After Login");
							Synchronization sync = new Synchronization(getActivity());
							int i = sync.startSynchronization();
							// These results of startSynchronization are only logged; any of them
							// still leads to START_DEVICE_SCREEN.
							if (i == Synchronization.INVALID_USER)
								log.error("Synchronization : INVALID_USER");
							else if (i == Synchronization.DELETED_USER)
								log.error("Synchronization : DELETED_USER");
							else if (i == Synchronization.USER_LOKED)
								log.error("Synchronization : USER_LOKED");
							else if (i == Synchronization.USER_PASSWORD_RESET_SERVERSIDE)
								log.error("UserOperationTask - Synchronization : USER PASSWORD RESET SERVER SIDE");
							else if (i == Synchronization.SYNCHRONIZATION_SUCCESSFUL) {
								log.error("Synchronization : SYNCHRONIZATION_SUCCESSFUL");
								log.error("Login Finish");
							}
							
							return START_DEVICE_SCREEN;
						} else {
							// Update
							int userId;
							// The cursor was already moved to the first row above, so the UserId
							// can be read here; it becomes the current USER_ID.
							userId = rslt.getInt(rslt.getColumnIndex("UserId"));
							Constants.USER_ID = userId;

							if (rslt.moveToFirst() && userId > 0) {
								int rsltuserId;
								
								log.error("Insert values in Database Start");
								
								String cloud_uservalitime = rslt.getString(rslt.getColumnIndex("GlobalTime"));
								String local_uservalitime = validateUser.getGlobalTime();
								// When the stored GlobalTime differs from the server's, only the
								// DeviceId column is rewritten with APP_DEVICE_ID; equal times
								// leave the User row as it is.
								if(!cloud_uservalitime.equals(local_uservalitime)){ 
									
									ContentValues cv = new ContentValues();
									cv.put("UserId", userId);
									cv.put("DeviceId",
											Constants.APP_DEVICE_ID);
									db.update("User", cv, "UserId="
											+ userId, null);
								}
								rslt.close();
								Cursor cur = db.rawQuery(
										"Select * from Settings Where UserId="
												+ userId, null);
								if (cur != null) {
									if (cur.moveToFirst()) {
										rsltuserId = cur.getInt(cur
												.getColumnIndex("UserId"));
										String setting_cloudTime = cur
												.getString(cur
														.getColumnIndex("GlobalTime"));
										String setting_localTime = validateUser
												.getSettings().getGlobalTime();
										if (!setting_cloudTime
												.equals(setting_localTime)) {
											if (rsltuserId > 0) {

												ContentValues cv = new ContentValues();
												cv.put("UserId", userId);
												db.update(
														"Settings",
														cv,
														"UserId=" + userId,
														null);

											}
										}
									}
									cur.close();
								}
								cur = db.rawQuery(
										"Select * from GlucoseSettings Where UserId="
												+ userId, null);
								if (cur != null) {
									if (cur.moveToFirst()) {
										rsltuserId = cur.getInt(cur
												.getColumnIndex("UserId"));
										String glucose_setting_cloudTime = cur
												.getString(cur
														.getColumnIndex("GlobalTime"));
										String glucose_setting_localTime = validateUser
												.getGlucoseSettings()
												.getGlobalTime();

										if (!glucose_setting_cloudTime
												.equals(glucose_setting_localTime)) {
											if (rsltuserId > 0) {

												ContentValues cv = new ContentValues();
												cv.put("UserId", userId);
												db.update(
														"GlucoseSettings",
														cv,
														"UserId=" + userId,
														null);

											}
										}
									}
									cur.close();
								}
								cur = db.rawQuery(
										"Select * from ASSettings Where UserId="
												+ userId, null);
								if (cur != null) {
									if (cur.moveToFirst()) {
										rsltuserId = cur.getInt(cur
												.getColumnIndex("UserId"));
										String asSetting_cloudTime = cur
												.getString(cur
														.getColumnIndex("GlobalTime"));
										String asSetting_localTime = validateUser
												.getGlucoseSettings()
												.getGlobalTime();

										if (!asSetting_cloudTime
												.equals(asSetting_localTime)) {
											if (rsltuserId > 0) {

												ContentValues cv = new ContentValues();
												cv.put("UserId", userId);
												db.update("ASSettings", cv,
														"UserId=" + userId,
														null);

											}
										}
									}
									cur.close();
								}
								// Loads the stored ASSettings row into Constants and the shared
								// settings object.
								setAsSettingsDetails();
								cur = db.rawQuery(
										"Select * from DeviceClassDurationSettings Where UserId="
												+ userId, null);
								if (cur != null) {
									if (cur.moveToFirst()) {
										rsltuserId = cur.getInt(cur
												.getColumnIndex("UserId"));
										String devicessetting_cloudTime = cur
												.getString(cur
														.getColumnIndex("GlobalTime"));
										String devicesSetting_localTime = validateUser
												.getDeviceClassDurationSetting()
												.get(0).getGlobalTime();

										if (!devicessetting_cloudTime
												.equals(devicesSetting_localTime)) {
											if (rsltuserId > 0) {

												ContentValues cv = new ContentValues();
												cv.put("UserId", userId);
												db.update(
														"DeviceClassDurationSettings",
														cv,
														"UserId=" + userId,
														null);

											}
										}
									}
									cur.close();
								}

							}

							// As in the insert path, this user becomes the only one marked last
							// active.
							Cursor c = db
									.rawQuery(
											"Select * from User where UserId="
													+ Constants.USER_ID, null);
							if (c != null) {
								if (c.getCount() > 0) {
									if (c.moveToFirst()) {
										ContentValues cv = new ContentValues();
										cv.put("IsLastActive", true);
										db.update(
												"User",
												cv,
												"UserId="
														+ Constants.USER_ID,
												null);
									}
								}
							}
							c.close();
							db.execSQL("Update User set IsLastActive=0 where UserId <>"
									+ Constants.USER_ID);
							DatabaseManager.getInstance().closeDatabase();

							log.error("Insert values in Database Finish");

							// To change the language first time in a app
							changeLocale();
							ApplicationMgmt.closeTabbedActivity();

							
							 // The update path ends like the insert path: locale applied, progress
							 // text changed, then the blocking synchronization before the result
							 // is returned.
							 publishProgress(getString(R.string.Progress_Synchronization));
								log.error("Synchronization Start After Login");
								Synchronization sync = new Synchronization(getActivity());
								int i = sync.startSynchronization();
								if (i == Synchronization.INVALID_USER)
									log.error("Synchronization : INVALID_USER");
								else if (i == Synchronization.DELETED_USER)
									log.error("Synchronization : DELETED_USER");
								else if (i == Synchronization.USER_LOKED)
									log.error("Synchronization : USER_LOKED");
								else if (i == Synchronization.USER_PASSWORD_RESET_SERVERSIDE)
									log.error("UserOperationTask - Synchronization : USER PASSWORD RESET SERVER SIDE");
								else if (i == Synchronization.SYNCHRONIZATION_SUCCESSFUL){
									
									log.error("Synchronization : SYNCHRONIZATION_SUCCESSFUL");
									log.error("Login Finish");
								}

							 

							return START_TABBED_ACTIVITY;
						}

					} else {
						/*
						 * Update the Personal information
						 */
						return UPDATE_SITE_USER;
					}
				} else {
					log.error("UserOperationTask : INVALID_USER_DETAILS");
					return INVALID_USER_DETAILS;
				}

			} catch (Exception e) {
				log.error("UserOperationTask : ERROR");
				Log.e(TAG, "UserOperationTask", e);
				log.error("UserOperationTask - ", e);
			}
			// Reached only after an exception inside the try; every normal path returns earlier.
			return ERROR;
		}

		/**
		 * If publishProgress() method is called in doInBackground(), then this
		 * method will be called on UI thread with some message which will be
		 * set as a message for progress dialog.
		 */
		protected void onProgressUpdate(String... info) {
			// Runs on the UI thread with the text passed to publishProgress.
			progressDialog.setMessage(info[0]);
		}

		protected void onPostExecute(Integer result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The device list and tabbed screens finish the host activity; the personal info
			// screen is opened with IS_UPDATE_SITE_USER set and the host left running.
			if (result == START_TABBED_ACTIVITY) {
				Intent tabbedActivity = new Intent(getActivity(),
						TabbedActivity.class);
				startActivity(tabbedActivity);
				getActivity().finish();
			} else if (result == START_DEVICE_SCREEN) {
				Intent intentDeviceInfoListScreen = new Intent(getActivity(),
						DeviceInfoListScreen.class);
				startActivity(intentDeviceInfoListScreen);
				getActivity().finish();

			} else if (result == UPDATE_SITE_USER) {

				Intent intentPersonalInfoScreen = new Intent(getActivity(),
						PersonalInfoScreen.class);
				Constants.IS_UPDATE_SITE_USER = true;
				startActivity(intentPersonalInfoScreen);
				ApplicationMgmt.closeTabbedActivity();

			} else if (result == INVALID_USER_DETAILS) {
				if (!getActivity().isFinishing()) {
					// A reset user status shows the server-side reset message; otherwise,
					// including when validateUser is missing, the invalid-credentials message is
					// shown.
					if ((validateUser != null) && !validUser) {
						if ("reset".equals(validateUser.getUserStatus()) || validateUser.getUserStatus() =="reset" ) {
							showError(getResources().getString(
									R.string.sync_reset_password_serverside));
						} else {

							showError(getString(R.string.Validations_InvalidCredentials));
						}
					} else {
						showError(getString(R.string.Validations_InvalidCredentials));
					}
				}
			} else if (result == ERROR) {
				if (!getActivity().isFinishing())
					showError(getString(R.string.ServerRequest_Msg_Failed));
			}
		}

	}

	/* User and all tables manager methods */

	/**
	 * This method copies the validated user's details, settings, glucose
	 * settings and activity goals into the constants of the current user.
	 * 
	 * @throws ParseException
	 */
	private void setDetails() throws ParseException, java.text.ParseException {

		// Copies the server profile and settings into Constants; PASSWORD takes the typed password
		// while encryptedPassword keeps the server's value. The glucose targets are converted with
		// Float.valueOf, and only the step goal, sleep goal and goal of the activity settings are
		// copied.
		Constants.FIRST_NAME = validateUser.getFirstName();
		Constants.LAST_NAME = validateUser.getLastName();
		updateConstantDOB("setDetails", validateUser.getDOB());
		Constants.Gender = validateUser.getGender();
		Constants.HeightCM = validateUser.getHeightCm();
		Constants.HeightFeet = validateUser.getHeightFeet();
		Constants.HeightInch = validateUser.getHeightInch();
		Constants.EMAIL_ID = validateUser.getEmail();
		Constants.PASSWORD = etLogInPassword.getText().toString();
		Constants.encryptedPassword = validateUser.getEncryptedPassword();
		Constants.FINAL_IDENTIFIER = validateUser.getFinalIdentifier();
		Constants.Gender = validateUser.getGender();
		Constants.LANGUAGE = validateUser.getSettings().getLanguage();
		Constants.METRIC_FORMAT = validateUser.getSettings().getMetricFormat();
		Constants.DATE_FORMAT = validateUser.getSettings().getDateFormat();
		Constants.TIME_FORMAT = validateUser.getSettings().getTimeFormat();

		Constants.TargetStartValue_mgdl = Float.valueOf(validateUser.getGlucoseSettings().getTargetStartValue_mgdl());
		Constants.TargetEndValue_mgdl = Float.valueOf(validateUser.getGlucoseSettings().getTargetEndValue_mgdl());
		Constants.TargetStartValue_mmol = Float.valueOf(validateUser.getGlucoseSettings().getTargetStartValue_mmol());
		Constants.TargetEndValue_mmol = Float.valueOf(validateUser.getGlucoseSettings().getTargetEndValue_mmol());
		Constants.DisplayUnit = validateUser.getGlucoseSettings().getDisplayUnit();

		Constants.currentUserActivitySensorSettings.setGoalSteps(validateUser.getActivitySensorSettings().getGoalSteps());
		Constants.currentUserActivitySensorSettings.setGoalSleep(validateUser.getActivitySensorSettings().getGoalSleep());
		Constants.currentUserActivitySensorSettings.setGoal(validateUser.getActivitySensorSettings().getGoal());
	}

	/**
	 * This method parses the given date of birth and stores it with the time
	 * part cleared in Constants.DOB.
	 * 
	 * @param from
	 *            Name of the caller, used for logging
	 * @param dob
	 *            Date of birth in "yyyy-MM-dd'T'HH:mm:ss" format
	 */
	protected void updateConstantDOB(String from, String dob) {
		// An empty or null date only logs and leaves Constants.DOB unchanged. Example:
		// 1980-05-17T08:30:00 is parsed, its time fields cleared and stored as
		// 1980-05-17T00:00:00.000. A parse failure is logged and DOB is kept.
		if (TextUtils.isEmpty(dob)) {
			log.info(TAG + " from: " + from + " - updateConstantDOB: dob is null or empty");
			return;
		}
		try {
			Date dobDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.getDefault()).parse(dob);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dobDate);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date clearedDate = new Date(calendar.getTimeInMillis());
			Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
					Locale.getDefault()).format(clearedDate);
		} catch (Exception e) {
			log.error(TAG + " from: " + from + " - updateConstantDOB error:" + e.getMessage());
		}
	}

	/**
	 * This method builds the content values of the validated user for
	 * inserting into the User table.
	 * 
	 * @throws ParseException
	 */
	private ContentValues getUserContentValues() throws Exception {

		// DOB and GlobalTime are parsed with the same pattern in the device's default time zone
		// and stored as millisecond doubles; a missing or malformed value throws out of this
		// method.
		Constants.encryptedPassword = validateUser.getEncryptedPassword();
		ContentValues userContentValues = new ContentValues();
		SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		Date dobDate = format.parse(validateUser.getDOB());
		Date d3 = format.parse(validateUser.getGlobalTime());

		userContentValues.put("FirstName", validateUser.getFirstName());
		userContentValues.put("LastName", validateUser.getLastName());
		userContentValues.put("Gender", validateUser.getGender());
		userContentValues.put("DOB", Double.valueOf(dobDate.getTime()));
		userContentValues.put("HeightCM", validateUser.getHeightCm());
		userContentValues.put("HeightFeet", validateUser.getHeightFeet());
		userContentValues.put("HeightInch", validateUser.getHeightInch());
		userContentValues.put("EMailId", validateUser.getEmail());
		userContentValues.put("Password", validateUser.getEncryptedPassword());
		userContentValues.put("CreatedDate", Double.valueOf(d3.getTime()));
		userContentValues.put("ShowTutorial", true);
		userContentValues.put("IsNewRecord", true);
		// IsGuestUser comes from Constants.IS_GUEST, which the normal login path cleared in
		// onClick.
		userContentValues.put("IsGuestUser", Constants.IS_GUEST);
		userContentValues.put("GlobalTime", validateUser.getGlobalTime().toString());
		userContentValues.put("FinalIdentifier", validateUser.getFinalIdentifier());
		userContentValues.put("DeviceId", Constants.APP_DEVICE_ID);
		userContentValues.put("Source", validateUser.getSource());

		return userContentValues;
	}

	/**
	 * This method gets current user's system seetings details & sets values in
	 * content values.
	 * 
	 * @return Content value having details of system settings
	 */
	private ContentValues getSystemSettingContentValues() {
		// CreatedDate uses the user's GlobalTime, and the server Version put here is replaced at
		// the end by the installed app version.
		ContentValues cv = new ContentValues();
		cv.put("UserId", Constants.USER_ID);
		cv.put("DateFormat", validateUser.getSettings().getDateFormat());
		cv.put("TimeFormat", validateUser.getSettings().getTimeFormat());
		cv.put("MetricFormat", validateUser.getSettings().getMetricFormat());
		cv.put("Language", validateUser.getSettings().getLanguage());
		cv.put("Version", validateUser.getSettings().getVersion());
		cv.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
		cv.put("GlobalTime", validateUser.getSettings().getGlobalTime());
		cv.put("CreatedDate", validateUser.getGlobalTime());
		cv.put("UpdatedDate", validateUser.getSettings().getUpdatedDate());
		cv.put("Revision", validateUser.getSettings().getRevision());
		cv.put("DeletedDate", validateUser.getSettings().getDeletedDate());
		cv.put("IsDeleted", validateUser.getSettings().getIsDeleted());
		cv.put("IsNewRecord", validateUser.getSettings().getIsNewRecord());
		cv.put("Source", validateUser.getSettings().getSource());
		
		final PackageManager pm = getActivity().getPackageManager();
		String appVersionStr = "";
		try {
			 PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
			 // Example: versionName 2.1 gives Version 2.1; if the package lookup fails the stored
			 // Version is an empty string.
			 appVersionStr = "Version "+packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		cv.put("Version", appVersionStr);

		return cv;
	}

	/**
	 * This method gets current user's asSetting details & sets values in
	 * content values.
	 * 
	 * @return Content value having details of asSetting
	 */
	private ContentValues getAsSettingContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("UserId", Constants.USER_ID);
		cv.put("GoalSteps", validateUser.getActivitySensorSettings()
				.getGoalSteps());
		cv.put("WeightPound", validateUser.getActivitySensorSettings()
				.getWeightPound());
		cv.put("WeightKg", validateUser.getActivitySensorSettings()
				.getWeightKg());
		cv.put("StrideWalkCM", validateUser.getActivitySensorSettings()
				.getStrideWalkCM());
		cv.put("StrideWalkFt", validateUser.getActivitySensorSettings()
				.getStrideWalkFt());
		cv.put("StrideWalkInch", validateUser.getActivitySensorSettings()
				.getStrideWalkInch());
		cv.put("StrideRunCM", validateUser.getActivitySensorSettings()
				.getStrideRunCM());
		cv.put("StrideRunFt", validateUser.getActivitySensorSettings()
				.getStrideRunFt());
		cv.put("StrideRunInch", validateUser.getActivitySensorSettings()
				.getStrideRunInch());
		cv.put("CreatedDate", validateUser.getGlobalTime());
		cv.put("UpdatedDate", validateUser.getActivitySensorSettings()
				.getUpdatedDate());
		cv.put("Revision", validateUser.getActivitySensorSettings()
				.getRevision());
		cv.put("DeletedDate", validateUser.getActivitySensorSettings()
				.getDeletedDate());
		cv.put("IsDeleted", validateUser.getActivitySensorSettings()
				.getIsDeleted());
		cv.put("IsNewRecord", validateUser.getActivitySensorSettings()
				.getIsNewRecord());
		cv.put("GlobalTime", validateUser.getActivitySensorSettings()
				.getGlobalTime());
		cv.put("Source", validateUser.getActivitySensorSettings()
				.getSource());

		return cv;
	}

	/* Activity Sensor Setting */
	private void insertActivitySensorSettings1(ActivitySensorSettings currentUserActivitySensorSettings) {

		try {
			int bmrCount;
			Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
			Constants.currentUserActivitySensorSettings.setGoalSteps(currentUserActivitySensorSettings.getGoalSteps());
			Constants.currentUserActivitySensorSettings.setWeightKg(currentUserActivitySensorSettings.getWeightKg());
			Constants.currentUserActivitySensorSettings.setWeightPound(currentUserActivitySensorSettings.getWeightPound());
			Constants.currentUserActivitySensorSettings.setStrideWalkCM(currentUserActivitySensorSettings.getStrideWalkCM());
			Constants.currentUserActivitySensorSettings.setStrideWalkFt(currentUserActivitySensorSettings.getStrideWalkFt());
			Constants.currentUserActivitySensorSettings.setStrideWalkInch(currentUserActivitySensorSettings.getStrideWalkInch());
			Constants.currentUserActivitySensorSettings.setStrideRunCM(currentUserActivitySensorSettings.getStrideRunCM());
			Constants.currentUserActivitySensorSettings.setStrideRunFt(currentUserActivitySensorSettings.getStrideRunFt());
			Constants.currentUserActivitySensorSettings.setStrideRunInch(currentUserActivitySensorSettings.getStrideRunInch());
			Constants.currentUserActivitySensorSettings.setCreatedDate(currentUserActivitySensorSettings.getCreatedDate());
			Constants.currentUserActivitySensorSettings.setUpdatedDate(currentUserActivitySensorSettings.getUpdatedDate());
			Constants.currentUserActivitySensorSettings.setRevision(currentUserActivitySensorSettings.getRevision());
			Constants.currentUserActivitySensorSettings.setDeletedDate(currentUserActivitySensorSettings.getDeletedDate());
			Constants.currentUserActivitySensorSettings.setIsDeleted(currentUserActivitySensorSettings.getIsDeleted());
			Constants.currentUserActivitySensorSettings.setIsNewRecord(currentUserActivitySensorSettings.getIsNewRecord());
			Constants.currentUserActivitySensorSettings.setSource(currentUserActivitySensorSettings.getSource());
			Constants.currentUserActivitySensorSettings.setUpdatedSource(currentUserActivitySensorSettings.getUpdatedSource());
			Constants.currentUserActivitySensorSettings.setGoalUnit(currentUserActivitySensorSettings.getGoalUnit());
			Constants.currentUserActivitySensorSettings.setGoalSleep(currentUserActivitySensorSettings.getGoalSleep());
			Constants.currentUserActivitySensorSettings.setAlarmStatus(currentUserActivitySensorSettings.getAlarmStatus());
			Constants.currentUserActivitySensorSettings.setAlarmHour(currentUserActivitySensorSettings.getAlarmHour());
			Constants.currentUserActivitySensorSettings.setAlarmMinute(currentUserActivitySensorSettings.getAlarmMinute());
			Constants.currentUserActivitySensorSettings.setMacAddress(currentUserActivitySensorSettings.getMacAddress());
			Constants.currentUserActivitySensorSettings.setOver100PctGoal(currentUserActivitySensorSettings.getOver100PctGoal());
			Constants.currentUserActivitySensorSettings.setActiveMode(currentUserActivitySensorSettings.getActiveMode());
			Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(currentUserActivitySensorSettings.getCalorieBurnedPerStep());
			Constants.currentUserActivitySensorSettings.setGlobalTime(currentUserActivitySensorSettings.getGlobalTime());
			Constants.currentUserActivitySensorSettings.setCalorieGoal(currentUserActivitySensorSettings.getCalorieGoal());
			try {
				bmrCount = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.getWeightKg());
			} catch (Exception e) {
				e.printStackTrace();
				bmrCount = 0;
			}
			Constants.currentUserActivitySensorSettings.setBMR(bmrCount);
			settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings);
		} catch (Exception e) {
			Log.d(TAG, "insertActivitySensorSettings : "+ e);
			e.printStackTrace();
		}

	}
	/**
	 * Copies the server values into the shared Constants settings object, derives goal, calories
	 * per step and BMR, then writes it with insertASSettingsForHC. Any exception is logged and
	 * swallowed.
	 */
	private void insertActivitySensorSettings(ActivitySensorSettings currentUserActivitySensorSettings) {
		try {
			int bmrCount=0;
			Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
			Constants.currentUserActivitySensorSettings.setGoalSteps(currentUserActivitySensorSettings.getGoalSteps());
			Constants.currentUserActivitySensorSettings.setStrideWalkCM(currentUserActivitySensorSettings.getStrideWalkCM());
			Constants.currentUserActivitySensorSettings.setStrideWalkFt(currentUserActivitySensorSettings.getStrideWalkFt());
			Constants.currentUserActivitySensorSettings.setStrideWalkInch(currentUserActivitySensorSettings.getStrideWalkInch());
			Constants.currentUserActivitySensorSettings.setStrideRunCM(currentUserActivitySensorSettings.getStrideRunCM());
			Constants.currentUserActivitySensorSettings.setStrideRunFt(currentUserActivitySensorSettings.getStrideRunFt());
			Constants.currentUserActivitySensorSettings.setStrideRunInch(currentUserActivitySensorSettings.getStrideRunInch());
			Constants.currentUserActivitySensorSettings.setGoalUnit(currentUserActivitySensorSettings.getGoalUnit());
			// Goal is set to 0 for the new row instead of being taken from the server.
			Constants.currentUserActivitySensorSettings.setGoal(0);
			Constants.currentUserActivitySensorSettings.setGoalSleep(currentUserActivitySensorSettings.getGoalSleep());
			Constants.currentUserActivitySensorSettings.setAlarmStatus(currentUserActivitySensorSettings.getAlarmStatus());
			Constants.currentUserActivitySensorSettings.setAlarmHour(currentUserActivitySensorSettings.getAlarmHour());
			Constants.currentUserActivitySensorSettings.setAlarmMinute(currentUserActivitySensorSettings.getAlarmMinute());
			Constants.currentUserActivitySensorSettings.setMacAddress(currentUserActivitySensorSettings.getMacAddress());
			Constants.currentUserActivitySensorSettings.setOver100PctGoal(currentUserActivitySensorSettings.getOver100PctGoal());
			Constants.currentUserActivitySensorSettings.setWeightKg(currentUserActivitySensorSettings.getWeightKg());
			Constants.currentUserActivitySensorSettings.setWeightPound(currentUserActivitySensorSettings.getWeightPound());
			// Calories per step derive from the weight: 70 kg gives 70 × 693 − 4500 = 44010.
			Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep((Constants.currentUserActivitySensorSettings.getWeightKg() * 693) - 4500);
			try{
				// BMR stays 0 when calculateBMR throws.
				bmrCount=Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.getWeightKg());
			}catch(Exception e){
				e.printStackTrace();
			}
			
			Constants.currentUserActivitySensorSettings.setCreatedDate(currentUserActivitySensorSettings.getCreatedDate());
			// UpdatedDate is set from the server CreatedDate.
			Constants.currentUserActivitySensorSettings.setUpdatedDate(currentUserActivitySensorSettings.getCreatedDate());
			Constants.currentUserActivitySensorSettings.setGlobalTime(currentUserActivitySensorSettings.getGlobalTime());
			Constants.currentUserActivitySensorSettings.setSource(currentUserActivitySensorSettings.getSource());
			Constants.currentUserActivitySensorSettings.setUpdatedSource(currentUserActivitySensorSettings.getUpdatedSource());
			Constants.currentUserActivitySensorSettings.setBMR(bmrCount);
			Constants.currentUserActivitySensorSettings.setCalorieGoal(currentUserActivitySensorSettings.getCalorieGoal());
			settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings);
		} catch (Exception e) {
			Log.d(TAG, "insertActivitySensorSettings : "+ e);
			e.printStackTrace();
		}

	}

	/**
	 * This method gets current user's device class setting details & sets values
	 * in content values.
	 * 
	 * @return Content value having details of device class setting at given index
	 */
	private ContentValues getDeviceClassSettingContentValues(int index) {
		// Values for the entry at index; CreatedDate is the user's GlobalTime and Revision the
		// top-level response revision.
		ContentValues cv = new ContentValues();

		cv.put("UserId", Constants.USER_ID);
		cv.put("DeviceClassId", validateUser.getDeviceClassDurationSetting().get(index)
				.getDeviceClassId());
		cv.put("Duration", validateUser.getDeviceClassDurationSetting().get(index)
				.getDuration());
		cv.put("StartTime", validateUser.getDeviceClassDurationSetting().get(index)
				.getStartTime());
		cv.put("EndTime", validateUser.getDeviceClassDurationSetting().get(index)
				.getEndTime());
		cv.put("CreatedDate", validateUser.getGlobalTime());
		cv.put("UpdatedDate", validateUser.getDeviceClassDurationSetting().get(index)
				.getUpdatedDate());
		cv.put("Revision", validateUser.getRevision());
		cv.put("DeletedDate", validateUser.getDeviceClassDurationSetting().get(index)
				.getDeletedDate());
		cv.put("GlobalTime", validateUser.getDeviceClassDurationSetting().get(index)
				.getGlobalTime());
		cv.put("Source", validateUser.getDeviceClassDurationSetting().get(index)
				.getSource());
		return cv;
	}

	/**
	 * This method gets current user's glucose settings details & sets values in
	 * content values.
	 * 
	 * @return Content value having details of glucose settings
	 */
	private ContentValues getGlucoseSettingsContentValues() {
		// IsNewRecord is put twice and the later true replaces the server value; GlobalTime comes
		// from the user, not from the glucose settings.
		ContentValues cv = new ContentValues();

		cv.put("UserId", Constants.USER_ID);
		cv.put("DisplayUnit", validateUser.getGlucoseSettings().getDisplayUnit());
		cv.put("TargetStartValue_mmol", Double.valueOf(validateUser.getGlucoseSettings()
				.getTargetStartValue_mmol()));
		cv.put("TargetEndValue_mmol", Double.valueOf(validateUser.getGlucoseSettings()
				.getTargetEndValue_mmol()));
		cv.put("TargetStartValue_mgdl", Double.valueOf(validateUser.getGlucoseSettings()
				.getTargetStartValue_mgdl()));
		cv.put("TargetEndValue_mgdl", Double.valueOf(validateUser.getGlucoseSettings()
				.getTargetEndValue_mgdl()));
		cv.put("CreatedDate", validateUser.getGlobalTime());
		cv.put("Revision", validateUser.getGlucoseSettings().getRevision());
		cv.put("IsDeleted", validateUser.getGlucoseSettings().getIsDeleted());
		cv.put("IsNewRecord", validateUser.getGlucoseSettings().getIsNewRecord());
		cv.put("GlobalTime", validateUser.getGlobalTime());
		cv.put("IsNewRecord", true);
		cv.put("Source", validateUser.getGlucoseSettings().getSource());

		return cv;
	}

	/**
	 * This method delete user details from database when one registered user
	 * already logged in and second user for second time login.
	 */
	private void deleteUserDetails() {
		// Deletes the stored user, clears the per-user Constants including IS_CLOUD and IS_GUEST,
		// and replaces the shared activity settings object with a fresh one. Runs on the
		// UserOperationTask thread before the new user is stored.
		userDataHelper.deleteUser(Constants.USER_ID, getActivity());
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
		Constants.FINAL_IDENTIFIER = "";
		Constants.APP_DEVICE_ID = null;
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
		Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
	}

	/**
	 * This method reads current user's activity sensor settings from database
	 * into constants and the current user's activity sensor settings.
	 */
	private void setAsSettingsDetails() {

		// get value from db
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Reads the user's ASSettings row into the step and stride constants and into the fields
		// of the shared settings object, with Goal taken from GoalSteps. With no row nothing
		// changes.
		Cursor c = db
				.rawQuery("Select * from ASSettings where UserId="
						+ Constants.USER_ID, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			Constants.GoalSteps = c.getInt(c.getColumnIndex("GoalSteps"));
			Constants.StrideWalkFt = c.getInt(c.getColumnIndex("StrideWalkFt"));
			Constants.StrideWalkCm = c.getInt(c.getColumnIndex("StrideWalkCm"));
			Constants.StrideRunInch = c.getInt(c.getColumnIndex("StrideRunInch"));

			Constants.StrideRunCm = c.getInt(c.getColumnIndex("StrideRunCm"));
			Constants.StrideRunFt = c.getInt(c.getColumnIndex("StrideRunFt"));
			Constants.StrideRunInch = c.getInt(c
					.getColumnIndex("StrideRunInch"));

			Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
			Constants.currentUserActivitySensorSettings.setGoalSteps(c.getInt(c
					.getColumnIndex("GoalSteps")));
			Constants.currentUserActivitySensorSettings.setWeightKg(c.getInt(c.getColumnIndex("WeightKg")));
			Constants.currentUserActivitySensorSettings.setWeightPound(c.getInt(c.getColumnIndex("WeightPound")));
			Constants.currentUserActivitySensorSettings.setStrideWalkCM(c.getInt(c.getColumnIndex("StrideWalkCm")));
			Constants.currentUserActivitySensorSettings.setStrideWalkFt(c.getInt(c.getColumnIndex("StrideWalkFt")));
			Constants.currentUserActivitySensorSettings.setStrideWalkInch(c.getInt(c.getColumnIndex("StrideWalkInch")));
			Constants.currentUserActivitySensorSettings.setStrideRunCM(c.getInt(c.getColumnIndex("StrideRunCm")));
			Constants.currentUserActivitySensorSettings.setStrideRunFt(c.getInt(c.getColumnIndex("StrideRunFt")));
			Constants.currentUserActivitySensorSettings.setStrideRunInch(c.getInt(c.getColumnIndex("StrideRunInch")));
			Constants.currentUserActivitySensorSettings.setCreatedDate(c.getString(c.getColumnIndex("CreatedDate")));
			Constants.currentUserActivitySensorSettings.setUpdatedDate(c.getString(c.getColumnIndex("UpdatedDate")));
			Constants.currentUserActivitySensorSettings.setRevision(c.getInt(c.getColumnIndex("Revision")));
			Constants.currentUserActivitySensorSettings.setDeletedDate(c.getString(c.getColumnIndex("DeletedDate")));
			Constants.currentUserActivitySensorSettings.setIsDeleted(c.getInt(c.getColumnIndex("IsDeleted")) > 0 ? true : false);
			Constants.currentUserActivitySensorSettings.setGlobalTime(c.getString(c.getColumnIndex("GlobalTime")));
			Constants.currentUserActivitySensorSettings.setIsNewRecord((c.getInt(c.getColumnIndex("IsNewRecord")) > 0 ? true : false));
			Constants.currentUserActivitySensorSettings.setSource(c.getString(c.getColumnIndex("Source")));
			Constants.currentUserActivitySensorSettings.setUpdatedSource(c.getString(c.getColumnIndex("UpdatedSource")));
			Constants.currentUserActivitySensorSettings.setGoalUnit(c.getInt(c.getColumnIndex("GoalUnit")));
			Constants.currentUserActivitySensorSettings.setGoalSleep(c.getInt(c.getColumnIndex("GoalSleep")));
			Constants.currentUserActivitySensorSettings.setAlarmStatus((c.getInt(c.getColumnIndex("AlarmStatus")) > 0) ? true : false);
			Constants.currentUserActivitySensorSettings.setAlarmHour(c.getInt(c.getColumnIndex("AlarmHour")));
			Constants.currentUserActivitySensorSettings.setAlarmMinute(c.getInt(c.getColumnIndex("AlarmMinute")));
			Constants.currentUserActivitySensorSettings.setMacAddress(c.getString(c.getColumnIndex("MACAddress")));
			Constants.currentUserActivitySensorSettings.setOver100PctGoal((c.getInt(c.getColumnIndex("Over100PctGoal")) > 0) ? true : false);
			Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(c.getInt(c.getColumnIndex("CalorieBurnedPerStep")));
			Constants.currentUserActivitySensorSettings.setBMR(c.getInt(c.getColumnIndex("BMR")));
			Constants.currentUserActivitySensorSettings.setCalorieGoal(c.getInt(c.getColumnIndex("CalorieGoal")));
			Constants.currentUserActivitySensorSettings.setGoal(c.getInt(c.getColumnIndex("GoalSteps")));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();

	}

}
