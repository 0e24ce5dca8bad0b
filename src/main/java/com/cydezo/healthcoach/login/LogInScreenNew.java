/*
 * Logs a user in from an email and password, then routes to one of three flows. Offline,
 * CheckUserExistsTask hashes the password with the last saved BCrypt salt and matches it against
 * the local User table. Online, CheckSyncVersion gates WebServiceTask, whose JSON reply
 * userOperations judges before UserOperationTask writes the account into the local database,
 * possibly after a data privacy screen that returns through onActivityResult. In cloud mode
 * UpdateGuestUser posts the local profile to the server and rewrites the local rows. The flows
 * share webResponse, validateUser, one progressDialog and the global Constants, and validation()
 * must run first because it fills userEmail and userPassword.
 */
package com.cydezo.healthcoach.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import org.mindrot.jbcrypt.BCrypt;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetDeviceIdService;
import com.obbetia.connect.healthmanager.core.webservices.GetSendUserForgotPasswordService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.apptour.AppTourIntroductionScreen;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.cydezo.healthcoach.settings.Synchronization;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.DataPrivacyActivity;
import de.elmetix.healthcoach.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that owns the login form and is itself the click listener for the next, previous and
 * forgot-password controls, so onClick tells them apart by view id.
 */
public class LogInScreenNew
        extends BaseActivity
        implements View.OnClickListener {

    /**
     * Tag for android.util.Log output; the slf4j logger writes the same events, and it uses error
     * level even for plain progress messages such as start and finish of a login.
     */
    private static final String TAG = "LogInScreenNew";

    /**
     * Logger interface
     */
    private final Logger log = LoggerFactory.getLogger(LogInScreenNew.class);

    /**
     * Name of the private SharedPreferences file that remembers the last online login. setDetails
     * and getUpdateduserCV write the email and salt into it; CheckUserExistsTask and
     * userOperations read the salt back to hash a password without asking the server.
     */
    public static final String LOGIN_USER_DETAILS = "LogInUserDetails";

    /**
     * Key in that file for the email address returned by the server.
     */
    public static final String LOGIN_USER_EMAIL = "E-Mail";

    /**
     * Key for the BCrypt salt string sent by the server; without it the offline route has nothing
     * to hash with, so CheckUserExistsTask reports INTERNET_NOT_WORKING instead of trying.
     */
    public static final String LOGIN_USER_SALT = "Salt";

    /**
     * Boolean written to the ConnectionPreferences file: true after a brand-new local account was
     * inserted, false after an existing local account was refreshed.
     */
    public static final String IS_FRESH_LOGIN = "IsFreshLogin";

    /**
     * Boolean set to true in ConnectionPreferences when checkForLoginUser accepts credentials
     * while no network is connected; nothing in this class sets it back.
     */
    public static final String IS_OFFLINE_LOGIN = "IsOfflineLogin";

    /**
     * Exact reply text of the forgot-password service for an unknown email; ForgotPasswordTask
     * compares with equals, so case and spacing must match exactly.
     */
    private static final String USER_DOES_NOT_EXIST = "UserDoesNotExist";

    /**
     * Exact reply text meaning the server could not send the reset mail.
     */
    private static final String ERROR_IN_MAIL_SENDING = "ErrorInMailSending";

    /**
     * Result codes shared by checkForLoginUser and CheckUserExistsTask. UserOperationTask and
     * UpdateGuestUser declare their own ERROR (4 and 3) that hides this one inside their bodies,
     * so an ERROR there is a different constant even where the number matches.
     */
    private static final int INTERNET_NOT_WORKING = 0;

    /**
     * Email and password both matched a local User row.
     */
    private static final int USER_EXISTS = 1;

    /**
     * The email exists locally but the hashed password did not match it.
     */
    private static final int ANOTHER_USER_EXISTS = 2;

    /**
     * General failure; checkForLoginUser also returns it when the email is unknown while a network
     * is up.
     */
    private static final int ERROR = 3;

    private EditText etLogInEmail = null;

    private EditText etLogInPassword = null;

    /**
     * The one ProgressDialog reused by every task; showProgressDialog creates it on first use and
     * cancelProgressDialog only dismisses it, so the same instance lives as long as the activity.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Trimmed email captured by validation(); WebServiceTask and createUserInfoMap read this copy
     * later, so editing the field after pressing next does not change what is sent.
     */
    private String userEmail = "";

    /**
     * Password captured by validation() without trimming, unlike the offline hashing paths, which
     * read the field again and trim it.
     */
    private String userPassword = "";

    private TextView lblForgotYourPassword = null;

    /**
     * Gate for performTask: UpdateGuestUser starts only while this is true. userOperations clears
     * it after rejected or blocked logins, the No button of userExistDialog clears it, and the
     * routes that start UserOperationTask set it again.
     */
    private boolean flag = true;

    private UserDataHelper userDataHelper = null;

    /**
     * Created in onCreate and recreated in onResume if missing, because setDetails,
     * checkForLoginUser and the cloud route all call into it.
     */
    private SettingsDataHelper settingsDataHelper = null;

    private Button btnNameInfoNext = null;

    private Button btnNameInfoPrev = null;

    /**
     * Raw JSON text of the last server reply, from either the validate service or the create-user
     * call; it becomes null when the validate call throws, and userOperations then treats the
     * reply as absent.
     */
    private String webResponse;

    /**
     * Parsed reply of the create-user call on the cloud route; every getUpdated*CV builder reads
     * from it, so they only work after UpdateGuestUser has filled it.
     */
    private PostCreateNewUserDetails newUserDetails;

    /**
     * Parsed validate reply. userOperations fills it on the UI thread and UserOperationTask parses
     * webResponse into it again before writing rows.
     */
    private GetValidateUserDetails validateUser;

    /**
     * ConnectionPreferences file holding the fresh-login and offline-login flags.
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * Synchronization preferences; its keys end in the user id, so for UserId 12 they are
     * AccessToken_12 and SyncIntervalTime_12.
     */
    private SharedPreferences synchronizationPreferences = null;

    /**
     * Access token from the latest getDeviceIdForDevice call; compared with the token in the reply
     * to decide whether the stored one must be replaced.
     */
    private String currentAccessToken;

    /**
     * Becomes 1 only when DataPrivacyActivity returns result 1; the insert and update methods then
     * stamp the acceptance time, platform and flag, and queue the User row through manageHistory.
     */
    private int isGDPRAcceptedByUser = 0;

    /**
     * Static holder for the open User cursor of a local account that has not accepted data
     * privacy; UserOperationTask stores it before starting DataPrivacyActivity with request 104,
     * and onActivityResult hands it to insertLoginRespOfExsistingUserIntoDatabase, which closes it
     * after reading its UserId when that id is positive.
     */
    private static Cursor userCusrsorEU;

    /**
     * Binds the form views and listeners and creates the helpers and preference handles that later
     * callbacks use; no login work starts here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_login_screen_new);

        displayToolbar();

        etLogInEmail = (EditText) findViewById(R.id.ed_login_emailadd);

        etLogInPassword = (EditText) findViewById(R.id.ed_login_password);

        lblForgotYourPassword = (TextView) findViewById(R.id.lblForgotYourPassword);

        // Wraps the localized label in underline and bold tags so Html.fromHtml renders it like a
        // link.
        String html = "<u><b>" + getResources().getString(R.string.CredentialInfo_Lbl_ForgotPassword) + "</b></u>";

        lblForgotYourPassword.setText(Html.fromHtml(html));

        lblForgotYourPassword.setOnClickListener(this);

        btnNameInfoNext = (Button) findViewById(R.id.btn_name_info_next);

        btnNameInfoPrev = (Button) findViewById(R.id.btn_name_info_prev);

        btnNameInfoNext.setOnClickListener(this);

        btnNameInfoPrev.setOnClickListener(this);

        userDataHelper = new UserDataHelper();

        settingsDataHelper = new SettingsDataHelper(this);

        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        synchronizationPreferences = getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
    }

    /**
     * Routes the three clickable views. Next runs validation and then picks the cloud, online or
     * offline task; forgot password needs only a non-empty email field and a connected network.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_name_info_prev) {

            // Outside cloud mode the previous button reopens WelcomeScreenNew; in cloud mode the
            // activity only finishes.
            if (!Constants.IS_CLOUD) {
                Intent intent = new Intent(this, WelcomeScreenNew.class);
                startActivity(intent);
            }

            finish();

        } else if (v.getId() == R.id.btn_name_info_next) {

            try {

                // validation() fills userEmail and userPassword and shows its own error dialog, so
                // no task may start before it has returned true.
                if (validation()) {

                    boolean haveInternet = haveInternet();

                    if (haveInternet) {

                        // Cloud mode converts the stored local account through performTask instead
                        // of validating against the server.
                        if (Constants.IS_CLOUD) {

                            performTask();

                        } else {

                            // A server login is never a guest login, so the guest flag is cleared
                            // before any task runs.
                            Constants.IS_GUEST = false;

                            log.error("Login Start");

                            // The online route first checks the sync version;
                            // CheckSyncVersion.onPostExecute then starts WebServiceTask or falls
                            // back to CheckUserExistsTask.
                            new CheckSyncVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    } else {

                        // Without a connected network only the locally stored credentials can be
                        // checked.
                        new CheckUserExistsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onClick()", e);

                log.error("onClick() - ", e);
            }

        } else if (v.getId() == R.id.lblForgotYourPassword) {

            // Only emptiness is tested here; the email format is left to the server.
            if (etLogInEmail.getText().length() > 0) {

                boolean haveInternet = haveInternet();

                if (haveInternet) {

                    try {

                        // The email is passed as a task parameter, while doInBackground reads the
                        // field again instead of params[0].
                        new ForgotPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                   etLogInEmail.getText().toString().trim());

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
     * Shows the shared toolbar with an empty title and hides its info icon and save label, which
     * this screen does not use.
     */
    private void displayToolbar() {
        Toolbar toolbarView = (Toolbar) findViewById(R.id.toolbar);
        toolbarView.setVisibility(View.VISIBLE);
        toolbarView.setTitle("");

        ImageView ivInfo = (ImageView) toolbarView.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvTitle = (TextView) toolbarView.findViewById(R.id.tvSave);
        tvTitle.setVisibility(View.GONE);
    }

    /**
     * Collects every problem into one message and shows it once. Both fields empty gives the
     * required-field text, then the email label and the password label on their own lines; only
     * the password empty gives the required text and the password label; a malformed email with a
     * password gives just the email validation text.
     */
    private boolean validation() {

        String errorMessage = "";

        boolean emailMissing = false;

        // Local flag that hides the field of the same name, so validation never changes the
        // performTask gate.
        boolean flag = false;

        this.userEmail = etLogInEmail.getText().toString().trim();

        this.userPassword = etLogInPassword.getText().toString();

        if (userEmail.length() == 0) {

            emailMissing = true;

            flag = true;

            errorMessage += getString(R.string.Validations_RequireFieldMessage) + "\n" + getString(R.string
                    .CredentialInfo_Lbl_Email);
        }

        if (userPassword.length() == 0) {

            // The required-field heading is added once; when the email already produced it, only
            // the password label is appended.
            if (!emailMissing) {

                errorMessage += getString(R.string.Validations_RequireFieldMessage);
            }

            errorMessage += "\n" + getString(R.string.CredentialInfo_Lbl_Password);

            flag = true;
        }

        // The format is checked only when an email was typed, so an empty email does not also
        // produce the format message.
        if (!emailMissing && !validateEmail()) {

            flag = true;

            if (errorMessage.length() != 0) {
                errorMessage += "\n" + getString(R.string.Validations_EmailValidationMessage);
            } else {
                errorMessage = getString(R.string.Validations_EmailValidationMessage);
            }
        }

        if (flag) {

            showError(errorMessage);

            return false;
        }

        return true;
    }

    private AlertDialog alertDialog;

    /**
     * Builds an alert with one OK button. The dialog is kept in alertDialog so the listener can
     * dismiss it, and a newer error replaces that reference; any failure to show, for example once
     * the window is gone, is only logged.
     */
    @Override
    protected void showError(String message) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.Alert_Header));

            builder.setMessage(message);

            builder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

            this.alertDialog = builder.create();

            this.alertDialog.show();

        } catch (Exception e) {

            log.error(TAG + " showError - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Matches userEmail, not the field text, so validation() must set userEmail first. The pattern
     * wants a local part of letters, digits, underscore, hyphen or plus with optional dotted
     * parts, an at sign, a domain and a final dot followed by at least two letters; a domain with
     * no dot or ending in a single letter fails.
     */
    private boolean validateEmail() {

        final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

        Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(userEmail);

        if (matcher.matches()) {
            return matcher.matches();
        }

        return false;
    }

    /**
     * Offline login. It needs the email and salt saved by an earlier online login, hashes the
     * typed password with that salt and lets checkForLoginUser find a matching User row; the
     * integer result selects navigation or an error in onPostExecute.
     */
    private class CheckUserExistsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {

            showProgressDialog(LogInScreenNew.this, getResources().getString(R.string.login_dialog_desc), false);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The saved email only proves that an online login happened before; the lookup itself
            // uses the typed email.
            SharedPreferences sharedpreferences = getSharedPreferences(LOGIN_USER_DETAILS, Context.MODE_PRIVATE);

            String userEmail = sharedpreferences.getString(LOGIN_USER_EMAIL, "");

            String userSalt = sharedpreferences.getString(LOGIN_USER_SALT, "");

            // Either value missing means no earlier online login on this device, so there is no
            // salt and the same no-internet message as a plain offline failure is shown.
            if ((userEmail != null && userEmail.length() == 0) || (userSalt != null && userSalt.length() == 0)) {

                return INTERNET_NOT_WORKING;
            }

            try {

                // The password is trimmed before hashing; the hash is the 31-character tail of
                // BCrypt.hashpw with the saved salt, and it must equal the Password column of the
                // row with this email.
                int userFound = checkForLoginUser(etLogInEmail.getText().toString().trim(),
                                                  getEncryptedPassword(etLogInPassword.getText().toString().trim(),
                                                                       userSalt));

                return userFound;

            } catch (Exception e) {

                log.error(TAG + " CheckUserExistsTask - error:" + Log.getStackTraceString(e));

                Log.e(TAG, "CheckUserExistsTask - error:" + Log.getStackTraceString(e), e);

                // Any exception, including hashpw rejecting a malformed saved salt, ends as the
                // generic server-failure message.
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            cancelProgressDialog();

            // USER_EXISTS means checkForLoginUser has already loaded the profile and settings into
            // Constants, so the main screen can open directly.
            if (result == USER_EXISTS) {

                Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);

                TabbedActivity.isFromOtherActivity = true;

                startActivity(intent);

                finish();

            } else if (result == INTERNET_NOT_WORKING) {

                showError(getResources().getString(R.string.Warning_NoInternet));

            } else if (result == ANOTHER_USER_EXISTS) {

                // The email is known locally but the password does not match it.
                showError(getResources().getString(R.string.offline_login_invalid_credentials_message));

            } else if (result == ERROR) {

                // No dialog is shown while the activity is finishing, since a dialog cannot attach
                // to a window that is going away.
                if (!isFinishing()) {

                    showError(getString(R.string.ServerRequest_Msg_Failed));
                }
            }
        }
    }

    /**
     * Dismisses the shared dialog only when it exists and is showing; every task calls it on
     * completion, so repeated calls do nothing.
     */
    private void cancelProgressDialog() {

        try {

            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();
            }

        } catch (Exception e) {

            log.error(TAG + " cancelProgressDialog - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Sends the captured email and password to the validate service, keeps the reply in
     * webResponse and lets userOperations choose the next step on the UI thread.
     */
    private class WebServiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            showProgressDialog(LogInScreenNew.this, getResources().getString(R.string.login_dialog_desc), false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                log.error("Calling Webservice GetValidateUserService");

                webResponse = GetValidateUserService.callWebErvice(userEmail, userPassword);

            } catch (Exception e) {

                Log.e(TAG, "WebServiceTask", e);

                log.error("WebServiceTask - ", e);

                // With a null reply Gson yields null in userOperations, which then tries the local
                // credential check instead.
                webResponse = null;

                // Dialog methods must run on the UI thread; onPostExecute still calls
                // userOperations with the null reply afterwards.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {

                log.error("Getting Response from Webservice");

                // userOperations runs on the UI thread, may query the database and start
                // UserOperationTask; any exception there, such as JSON that does not fit
                // GetValidateUserDetails, ends in the generic failure message.
                userOperations();

            } catch (Exception e) {

                Log.e(TAG, "WebServiceTask", e);

                log.error("WebServiceTask - ", e);

                cancelProgressDialog();

                if (!isFinishing()) {

                    showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
                }
            }
        }
    }

    /**
     * Creates the dialog once with the given context, then resets its message and cancelable flag
     * on every call. All callers pass false, so the user cannot dismiss it while a task runs.
     */
    private void showProgressDialog(Context context, String message, boolean isCancelable) {

        try {

            if (progressDialog == null) {

                progressDialog = new ProgressDialog(context);
            }

            progressDialog.setMessage(message);

            progressDialog.setCancelable(isCancelable);

            progressDialog.show();

        } catch (Exception e) {

            log.error(TAG + " cancelProgressDialog - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the Language column of the Settings row for Constants.USER_ID and applies it as the
     * app locale; it must run after that row is written and USER_ID is set, otherwise the query
     * finds nothing and the locale stays as it was.
     */
    private void changeLocale() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = database.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null);

        if (cursor.getCount() != 0) {

            if (cursor.moveToFirst()) {

                Constants.LANGUAGE = cursor.getString(cursor.getColumnIndex("Language"));

                Utilities.setLocale(Constants.LANGUAGE, LogInScreenNew.this);
            }
        }

        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Judges the validate reply. No parseable reply falls back to the local check with the saved
     * salt; a blocked account shows Account_Blocked; a valid user either gets asked about
     * replacing another local user or goes straight to UserOperationTask; an invalid user sees the
     * reset message or gets one more local check.
     */
    private void userOperations() {

        Gson gson = new Gson();

        validateUser = gson.fromJson(webResponse, GetValidateUserDetails.class);

        if (validateUser == null) {

            SharedPreferences sharedpreferences = getSharedPreferences(LOGIN_USER_DETAILS, Context.MODE_PRIVATE);

            // An empty saved salt makes BCrypt.hashpw throw, and WebServiceTask.onPostExecute
            // turns that into the server-failure message.
            String userSalt = sharedpreferences.getString(LOGIN_USER_SALT, "");

            int code = checkForLoginUser(etLogInEmail.getText().toString().trim(),
                                         getEncryptedPassword(etLogInPassword.getText().toString().trim(), userSalt));

            // Local credentials matched, so the user enters the app on the cached data although
            // the server gave no usable reply.
            if (code == USER_EXISTS) {

                Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);

                TabbedActivity.isFromOtherActivity = true;

                startActivity(intent);

                finish();

            } else {

                cancelProgressDialog();

                // Clearing flag stops a later cloud-mode performTask until a route sets it again.
                flag = false;

                log.error("userOperations : InvalidCredentials");

                showError(getResources().getString(R.string.Validations_InvalidCredentials));
            }

        } else {

            // Boolean.valueOf is true only for the text true in any letter case; null or any other
            // text counts as an invalid user.
            boolean isValidUser = Boolean.valueOf(validateUser.getIsValidUser());

            log.error("Check Response :: IsValidUser : " + isValidUser);

            // When the server reports that the maximum-failed-attempts mail was sent, the account
            // is treated as blocked whatever IsValidUser says.
            if (!validateUser.getsendMaxFailedPasswordAttemptEmail()) {

                if (isValidUser) {

                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

                    // Looks for rows whose email differs from the typed one; both sides are
                    // upper-cased, so a difference in letter case alone never counts as another
                    // user.
                    Cursor cursor = database.query("User", null, "UPPER(EmailId)<>?",
                                                   new String[]{userEmail.toUpperCase()}, null, null, null);

                    try {

                        if (cursor != null && cursor.moveToFirst()) {

                            cancelProgressDialog();

                            // That other user's id is kept on purpose: if the user answers yes,
                            // UserOperationTask with true calls deleteUserDetails, which removes
                            // the row for Constants.USER_ID.
                            Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));

                            // another user is stored locally: ask whether it may be replaced

                            userExistDialog();

                        } else {

                            // No other user is stored, so the task runs without deleting anything.
                            flag = true;

                            new UserOperationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "userOperations()", e);

                        log.error("userOperations() - ", e);

                    } finally {

                        // The cursor and the database are released on both paths; the dialog only
                        // captures flags, never the cursor.
                        cursor.close();

                        DatabaseManager.getInstance().closeDatabase();
                    }

                } else {

                    cancelProgressDialog();

                    flag = false;

                    // A reset status means the password was reset on the server, so the local copy
                    // is not tried at all.
                    if ("reset".equals((validateUser).getUserStatus()) ||
                        validateUser.getUserStatus() == "reset") {

                        log.error(TAG + " userOperations : Password reset");

                        showError(getResources().getString(R.string.sync_reset_password_serverside));

                    } else {

                        // This second local check uses the single-argument getEncryptedPassword,
                        // the Triple DES form, not the salted BCrypt form used in the branch for a
                        // missing reply.
                        int code = checkForLoginUser(etLogInEmail.getText().toString().trim(),
                                                     getEncryptedPassword(etLogInPassword.getText().toString().trim()));

                        if (code == USER_EXISTS) {

                            Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);

                            TabbedActivity.isFromOtherActivity = true;

                            startActivity(intent);

                            finish();

                        } else {

                            log.error(TAG + " userOperations : InvalidCredentials");

                            showError(getResources().getString(R.string.Validations_InvalidCredentials));
                        }
                    }
                }

            } else {

                log.error("userOperations : Account_Blocked");

                cancelProgressDialog();

                flag = false;

                showError(getResources().getString(R.string.Account_Blocked));
            }
        }
    }

    /**
     * Encrypts the UTF-8 password with DESede in ECB mode with PKCS5 padding, keyed by the MD5
     * digest of Constants.MD5_HASH_KEY, and returns Base64 without line breaks. Padding always
     * adds 1 to 8 bytes, so an 8-byte password becomes 16 cipher bytes and 24 Base64 characters.
     * Any failure is logged and the empty string is returned.
     */
    private String getEncryptedPassword(String password) {
        String encryptedPwd = "";

        try {
            byte[] data = password.getBytes("UTF-8");

            String keyString = Constants.MD5_HASH_KEY;

            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(keyString.getBytes(), 0, keyString.length());

            // MD5 always yields 16 bytes, and those bytes become the key material for
            // SecretKeySpec.
            byte[] digestOfPassword = md.digest();

            byte[] keyBytes = digestOfPassword;

            Cipher c = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");

            SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");

            c.init(Cipher.ENCRYPT_MODE, key);

            byte[] hashBytes = c.doFinal(data);

            encryptedPwd = Base64.encodeToString(hashBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();

            log.error("Problem in encrypt given password", e);
        }

        return encryptedPwd;
    }

    /**
     * Needs a salt in BCrypt's own string form, normally the value saved under LOGIN_USER_SALT.
     * hashpw returns 60 characters, so the result is the final 31, the encoded hash alone, which
     * checkForLoginUser compares with the Password column.
     */
    private String getEncryptedPassword(String password, String salt) {

        // drop the 29 leading characters (version, cost and salt) of the BCrypt hash
        return BCrypt.hashpw(password, salt).substring(29);
    }

    /**
     * Asks whether the account already stored on the device may be replaced. The dialog cannot be
     * cancelled, so the user must choose: yes starts UserOperationTask with true to delete that
     * account first, no keeps everything and clears flag.
     */
    private void userExistDialog() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.Alert_Header);

            builder.setMessage(R.string.Registration_AnotherUserAlreadyExists);

            builder.setCancelable(false);

            builder.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    flag = true;

                    new UserOperationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                }
            });

            builder.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    flag = false;

                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

        } catch (Exception e) {

            log.error(TAG + " userExistDialog - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Writes the validated server account into the local database in the background. Its Boolean
     * parameter decides whether the previously stored user is deleted first, and the returned code
     * selects the next screen in onPostExecute.
     */
    private class UserOperationTask extends AsyncTask<Boolean, String, Integer> {

        /**
         * Codes returned by doInBackground; ERROR here is 4 and hides the outer ERROR of 3 inside
         * this class.
         */
        public static final int START_TABBED_ACTIVITY = 0;

        public static final int START_DEVICE_SCREEN = 1;

        public static final int UPDATE_SITE_USER = 2;

        public static final int INVALID_USER_DETAILS = 3;

        public static final int ERROR = 4;

        public static final int START_DATA_PRIVACY_SCREEN = 5;

        public static final int START_DATA_PRIVACY_SCREEN_ESUSER = 6;

        /**
         * Set in doInBackground and read in onPostExecute to choose the error text; onPreExecute
         * resets it so a previous run cannot leak into this one.
         */
        boolean validUser = false;

        @Override
        protected void onPreExecute() {

            validUser = false;

            showProgressDialog(LogInScreenNew.this, getResources().getString(R.string.login_dialog_desc), false);
        }

        @Override
        protected Integer doInBackground(Boolean... params) {

            // Deletion comes before parsing and uses the id that userOperations stored in
            // Constants.USER_ID for the other account.
            if (params[0]) {

                deleteUserDetails();
            }

            try {

                Gson gson = new Gson();

                // The shared reply is parsed again here, so this run works from webResponse as it
                // stands when the task starts.
                validateUser = gson.fromJson(webResponse, GetValidateUserDetails.class);

                validUser = Boolean.valueOf(validateUser.getIsValidUser());

                // Only the text true counts; an update-site user skips the local write and ends on
                // PersonalInfoScreen.
                boolean isUpdateSiteUser = Boolean.valueOf(validateUser.getIsUpdateSiteUser());

                String deviceId = validateUser.getDeviceId(); // get device id from server. it may be null.

                if (validateUser != null && validUser) {

                    if (!isUpdateSiteUser) {

                        // Fills Constants from the reply and saves email and salt before any row
                        // is written, so later offline logins can hash with this salt.
                        setDetails();

                        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

                        // The local row is found by FinalIdentifier; whether it exists and its
                        // GDPR state decide between insert and update below.
                        Cursor checkCursor = database.rawQuery(
                                "Select * from User Where FinalIdentifier=\"" + validateUser.getFinalIdentifier() +
                                "\"", null);

                        checkCursor.moveToFirst();

                        // Device id order: the id sent by the server, else the non-empty one
                        // stored in the local row, else a new one requested from the server, which
                        // is the empty string when that request fails.
                        if (deviceId == null) {

                            if (checkCursor.getCount() > 0 && !TextUtils.isEmpty(checkCursor.getString(checkCursor.getColumnIndex(
                                    "DeviceId")))) {

                                deviceId = checkCursor.getString(checkCursor.getColumnIndex("DeviceId"));

                            } else {

                                deviceId = getDeviceIdForDevice(validateUser.getFinalIdentifier(), "AN",
                                                                Utilities.getVersionNumber(1));
                            }
                        }

                        // Stored globally before any write because getUserContentValues and the
                        // existing-user update read Constants.APP_DEVICE_ID.
                        Constants.APP_DEVICE_ID = deviceId;

                        // No local row means a new account. It is inserted now only if the server
                        // reports data privacy accepted; otherwise DataPrivacyActivity has to
                        // return acceptance first and the insert happens in onActivityResult.
                        if (checkCursor.getCount() == 0) {

                            log.error("Insert values in Database Start");

                            if (validateUser.getIsGDPRAccepted() == 1) {

                                insertLoginRespInDatabase(database);

                                return START_TABBED_ACTIVITY;

                            } else {

                                return START_DATA_PRIVACY_SCREEN;
                            }
                        } else {

                            // The local row exists: it is updated now when its IsGDPRAccepted
                            // column is 1, otherwise the cursor stays open in userCusrsorEU for
                            // onActivityResult.
                            if (checkCursor.getInt(checkCursor.getColumnIndex("IsGDPRAccepted")) == 1) {

                                insertLoginRespOfExsistingUserIntoDatabase(database, checkCursor);

                                return START_TABBED_ACTIVITY;

                            } else {

                                userCusrsorEU = checkCursor;

                                return START_DATA_PRIVACY_SCREEN_ESUSER;
                            }
                        }
                    }

                    // Reached only when isUpdateSiteUser is true, because every path of the branch
                    // above returns.
                    setUpdatesiteUserDetails();

                    return UPDATE_SITE_USER;

                } else {

                    log.error("UserOperationTask : INVALID_USER_DETAILS");

                    return INVALID_USER_DETAILS;
                }

            } catch (Exception e) {
                log.error("UserOperationTask : ERROR");

                Log.e(TAG, "UserOperationTask", e);

                log.error("UserOperationTask - ", e);

                return ERROR;
            }
        }

        /**
         * Replaces the shared dialog's text with the published message on the UI thread.
         */
        @Override
        protected void onProgressUpdate(String... values) {

            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {

            cancelProgressDialog();

            if (result == START_TABBED_ACTIVITY) {

                // IS_APP_TOUR_SHOWN true means the tour was seen before and the main screen opens;
                // otherwise the introduction screen opens first with action 1 and its start page
                // path.
                boolean isAppTourEnabled = getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean(
                        "IS_APP_TOUR_SHOWN", false);

                if (isAppTourEnabled) {

                    Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);

                    TabbedActivity.isFromOtherActivity = true;

                    startActivity(intent);

                    finish();

                } else {

                    Intent intent = new Intent(LogInScreenNew.this, AppTourIntroductionScreen.class);

                    intent.putExtra("ACTION", 1);

                    intent.putExtra("ACTION_URL", "instructionstart/");

                    startActivity(intent);

                    finish();
                }

            } else if (result == START_DEVICE_SCREEN) {

                Intent intent = new Intent(LogInScreenNew.this, DeviceInfoListScreen.class);

                startActivity(intent);

                finish();

            } else if (result == UPDATE_SITE_USER) {

                Intent intent = new Intent(LogInScreenNew.this, PersonalInfoScreen.class);

                // Global flag marking the update-site case, set before PersonalInfoScreen starts.
                Constants.IS_UPDATE_SITE_USER = true;

                startActivity(intent);

                finish();

                // ApplicationMgmt is also asked to close the tabbed main screen.
                ApplicationMgmt.closeTabbedActivity();

            } else if (result == INVALID_USER_DETAILS) {

                if (!isFinishing()) {

                    // validateUser is null when the parse produced nothing, and then only the
                    // generic invalid-credentials text is available.
                    if (validateUser == null) {

                        showError(getString(R.string.Validations_InvalidCredentials));

                    } else {

                        if (!validUser && ("reset".equals(validateUser.getUserStatus()) ||
                                           validateUser.getUserStatus() == "reset")) {

                            showError(getResources().getString(R.string.sync_reset_password_serverside));

                        } else {

                            showError(getString(R.string.Validations_InvalidCredentials));
                        }
                    }
                }
            } else if (result == START_DATA_PRIVACY_SCREEN || result == START_DATA_PRIVACY_SCREEN_ESUSER) {

                // DataPrivacyActivity starts from the application context; request 101 with
                // isComingFrom Login marks a new account, 104 with LoggedInUser an existing one,
                // and onActivityResult handles exactly these two codes.
                Context baseContext = getApplicationContext();
                Intent intent = new Intent(baseContext, DataPrivacyActivity.class);
                intent.putExtra("isComingFrom", (result == START_DATA_PRIVACY_SCREEN) ? "Login" : "LoggedInUser");
                startActivityForResult(intent, (result == START_DATA_PRIVACY_SCREEN) ? 101 : 104);

            } else if (result == ERROR) {

                if (!isFinishing()) {

                    showError(getString(R.string.ServerRequest_Msg_Failed));
                }
            }
        }
    }

    /**
     * Removes the account identified by Constants.USER_ID and forgets its access token and sync
     * interval, then resets every global profile value. The removals must run before USER_ID
     * becomes 0, since the helper call and the preference keys use that id.
     */
    private void deleteUserDetails() {

        userDataHelper.deleteUser(Constants.USER_ID, this);

        synchronizationPreferences.edit().remove("AccessToken_" + Constants.USER_ID).apply();

        synchronizationPreferences.edit().remove("SyncIntervalTime_" + Constants.USER_ID).apply();

        AccessToken accessTokenDetails = new AccessToken();

        accessTokenDetails.setPdfExportStatisticsDate(this);

        Constants.USER_ID = 0;

        Constants.PASSWORD = "";

        Constants.FIRST_NAME = "";

        Constants.LAST_NAME = "";

        Constants.DOB = "";

        Constants.HeightCM = 0;

        Constants.HeightFeet = 0;

        Constants.HeightInch = 0;

        // Cloud and guest modes end too, so the next login starts in plain mode.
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

        // A fresh empty settings object replaces the old one, so later setter calls on
        // Constants.currentUserActivitySensorSettings neither hit null nor carry the previous
        // user's values.
        Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
    }

    /**
     * Creates a new local account from validateUser. The User row goes in first and is read back
     * by FinalIdentifier to learn its generated UserId, which every later row and helper uses
     * through Constants.USER_ID. Then it marks the user last active, seeds sync history and sync
     * settings, applies the stored language and records a fresh login.
     */
    public void insertLoginRespInDatabase(SQLiteDatabase database) throws Exception {

        database.insert("User", null, getUserContentValues());

        Cursor idCursor = database.rawQuery("Select * from User Where FinalIdentifier=\"" + validateUser
                .getFinalIdentifier() + "\"", null);

        idCursor.moveToFirst();

        // The read-back expects one User row for this FinalIdentifier; UserOperationTask only
        // calls this when none existed before.
        Constants.USER_ID = idCursor.getInt(idCursor.getColumnIndex("UserId"));

        idCursor.close();

        // A data privacy acceptance given in this session is queued as a User record in
        // SynchronizationQueue.
        if (isGDPRAcceptedByUser == 1) {

            manageHistory();
        }

        database.insert("Settings", null, getSystemSettingContentValues());
        // The activity sensor row is written through SettingsDataHelper rather than through this
        // database handle.
        insertActivitySensorSettings(validateUser.getActivitySensorSettings());

        // One DeviceClassDurationSettings row per entry of the server list; an empty list inserts
        // none.
        for (int i = 0; i < validateUser.getDeviceClassDurationSetting().size(); i++) {

            database.insert("DeviceClassDurationSettings", null, getDeviceClassSettingContentValues(i));
        }

        database.insert("GlucoseSettings", null, getGlucoseSettingsContentValues());

        // Marks this user last active, then clears the flag on every other User row, so only this
        // row keeps IsLastActive set.
        Cursor c = database.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                ContentValues cv = new ContentValues();

                cv.put("IsLastActive", true);

                database.update("User", cv, "UserId=" + Constants.USER_ID, null);
            }
        }

        c.close();

        // Update IsLastActive Field

        String query = "Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID;

        database.execSQL(query);

        // The database is released here; the helpers that follow open and close it on their own.
        DatabaseManager.getInstance().closeDatabase();

        insert_SyncRecordHistory();

        insertUserSyncSettings();

        log.error("Insert values in Database Finish");

        changeLocale();

        // ApplicationMgmt is asked to close an existing tabbed screen before a new one is started.
        ApplicationMgmt.closeTabbedActivity();

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // commit writes synchronously, unlike apply, so the flag is stored when this method
            // returns.
            editor.putBoolean(IS_FRESH_LOGIN, true);

            editor.commit();
        }

        log.error("Login Finish");
    }

    /**
     * Refreshes an account already stored locally. The caller's cursor must sit on that User row;
     * its UserId becomes Constants.USER_ID, device id, password and global time are updated, the
     * settings tables are read against the reply, and the user is marked last active with the
     * fresh-login flag set to false.
     */
    private void insertLoginRespOfExsistingUserIntoDatabase(SQLiteDatabase database, Cursor checkCursor) {

        boolean needToManageHistory = false;

        // Read before moveToFirst, so the cursor must already be positioned; UserOperationTask
        // moves it to the first row and onActivityResult passes back that same cursor.
        Constants.USER_ID = checkCursor.getInt(checkCursor.getColumnIndex("UserId"));

        if (checkCursor.moveToFirst() && Constants.USER_ID > 0) {

            log.error("Insert values in Database Start");

            ContentValues userCV = new ContentValues();

            userCV.put("UserId", Constants.USER_ID);

            userCV.put("DeviceId", Constants.APP_DEVICE_ID);

            userCV.put("Password", validateUser.getEncryptedPassword());

            userCV.put("GlobalTime", validateUser.getGlobalTime().toString());

            // When data privacy was accepted in this session the GDPR fields are stamped and
            // GlobalTime is replaced by the current UTC time in yyyy-MM-dd'T'HH:mm:ss.SSS; the
            // second put for the same column wins.
            if (isGDPRAcceptedByUser == 1) {

                needToManageHistory = true;

                Date date = new Date();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                userCV.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(date));

                userCV.put("GDPRAcceptedPlatform", "ANDROID");

                userCV.put("IsGDPRAccepted", isGDPRAcceptedByUser);

                userCV.put("GlobalTime", sdf.format(date));
            }

            database.update("User", userCV, "UserId=" + Constants.USER_ID, null);

            if (needToManageHistory) {

                manageHistory();
            }

            checkCursor.close();

            Cursor settingCursor = database.rawQuery(
                    "Select * from Settings Where UserId=" + Constants.USER_ID,
                    null);

            if (settingCursor != null && settingCursor.moveToFirst()) {

                int userId = settingCursor.getInt(settingCursor.getColumnIndex("UserId"));

                if (!settingCursor.getString(settingCursor.getColumnIndex("GlobalTime")).equals(validateUser
                                                                                                       .getSettings()
                                                                                                       .getGlobalTime()) && userId > 0) {

                    ContentValues values = new ContentValues();

                    values.put("UserId", Constants.USER_ID);

                    database.update("Settings", values,
                                    "UserId=" + Constants.USER_ID, null);
                }

                settingCursor.close();
            }

            Cursor glucoseSettingCurser = database.rawQuery(
                    "Select * from GlucoseSettings Where UserId=" + Constants.USER_ID, null);

            if (glucoseSettingCurser != null && glucoseSettingCurser.moveToFirst()) {

                int userId = glucoseSettingCurser.getInt(glucoseSettingCurser.getColumnIndex("UserId"));

                if (!glucoseSettingCurser.getString(glucoseSettingCurser.getColumnIndex("GlobalTime"))
                        .equals(validateUser.getGlucoseSettings().getGlobalTime()) && userId > 0) {

                    ContentValues values = new ContentValues();

                    values.put("UserId", Constants.USER_ID);

                    database.update("GlucoseSettings", values,
                                    "UserId=" + Constants.USER_ID, null);
                }

                glucoseSettingCurser.close();
            }

            Cursor ASsettingCurser = database.rawQuery(
                    "Select * from ASSettings Where UserId=" + Constants.USER_ID, null);

            if (ASsettingCurser != null && ASsettingCurser.moveToFirst()) {

                int userId = ASsettingCurser.getInt(ASsettingCurser.getColumnIndex("UserId"));

                if (!ASsettingCurser.getString(ASsettingCurser.getColumnIndex("GlobalTime"))
                        .equals(validateUser.getGlucoseSettings().getGlobalTime()) && userId > 0) {

                    ContentValues values = new ContentValues();

                    values.put("UserId", Constants.USER_ID);

                    database.update("ASSettings", values,
                                    "UserId=" + Constants.USER_ID, null);
                }

                ASsettingCurser.close();
            }

            // Loads the stored activity sensor settings into Constants and the global settings
            // object.
            setAsSettingsDetails();

            Cursor deviceSettingCurser = database.rawQuery(
                    "Select * from DeviceClassDurationSettings Where UserId=" + Constants.USER_ID, null);

            if (deviceSettingCurser != null && deviceSettingCurser.moveToFirst()) {

                int userId = deviceSettingCurser.getInt(deviceSettingCurser.getColumnIndex("UserId"));

                String globalTime = deviceSettingCurser.getString(deviceSettingCurser.getColumnIndex("GlobalTime"));

                if (validateUser.getDeviceClassDurationSetting() != null && !globalTime.equals(
                        validateUser.getDeviceClassDurationSetting().get(0).getGlobalTime()) && userId > 0) {

                    ContentValues values = new ContentValues();

                    values.put("UserId", Constants.USER_ID);

                    database.update("DeviceClassDurationSettings", values,
                                    "UserId=" + Constants.USER_ID, null);
                }

                deviceSettingCurser.close();
            }
        }

        // Same last-active marking as for a new account: this row set, all other rows cleared.
        Cursor c = database.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);

        if (c != null && c.getCount() > 0) {

            if (c.moveToFirst()) {

                ContentValues cv = new ContentValues();

                cv.put("IsLastActive", true);

                database.update("User", cv, "UserId=" + Constants.USER_ID, null);
            }
        }

        c.close();

        // Update IsLastActive Field

        String query = "Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID;

        database.execSQL(query);

        DatabaseManager.getInstance().closeDatabase();

        log.error("Insert values in Database Finish");

        changeLocale();

        ApplicationMgmt.closeTabbedActivity();

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // An existing account is never a fresh login, so the flag is stored as false.
            editor.putBoolean(IS_FRESH_LOGIN, false);

            editor.commit();
        }

        log.error("Login Finish");
    }

    /**
     * Copies the reply's profile into Constants and saves email and salt for offline use. When the
     * reply carries no Settings, settings, glucose and activity settings are taken from the local
     * database for the current Constants.USER_ID and stored back into validateUser, so the
     * getSettings, getGlucoseSettings and getActivitySensorSettings reads below find values.
     */
    private void setDetails() throws ParseException, java.text.ParseException {

        Constants.FIRST_NAME = validateUser.getFirstName();

        Constants.LAST_NAME = validateUser.getLastName();

        updateConstantDOB("setDetails", validateUser.getDOB());

        Constants.Gender = validateUser.getGender();

        Constants.HeightCM = validateUser.getHeightCm();

        Constants.HeightFeet = validateUser.getHeightFeet();

        Constants.HeightInch = validateUser.getHeightInch();

        Constants.EMAIL_ID = validateUser.getEmail();

        // The typed password is kept globally as entered, without trimming.
        Constants.PASSWORD = etLogInPassword.getText().toString();

        Constants.encryptedPassword = validateUser.getEncryptedPassword();

        Constants.FINAL_IDENTIFIER = validateUser.getFinalIdentifier();

        Constants.Gender = validateUser.getGender();

        if (validateUser.getSettings() == null) {

            validateUser.Settings = settingsDataHelper.getCurrentUserSettings(Constants.USER_ID);

            setUserSettings(validateUser.Settings);

            validateUser.GlucoseSettings = settingsDataHelper.getGlucoseSettingsForUser();

            setGlucoseSettings(validateUser.GlucoseSettings);

            validateUser.ActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants
                                                                                                              .USER_ID);

            setActivitySensorSettings(validateUser.ActivitySensorSettings);
        }

        Constants.LANGUAGE = validateUser.getSettings().getLanguage();

        Constants.METRIC_FORMAT = validateUser.getSettings().getMetricFormat();

        Constants.DATE_FORMAT = validateUser.getSettings().getDateFormat();

        Constants.TIME_FORMAT = validateUser.getSettings().getTimeFormat();

        Constants.TargetStartValue_mgdl = (float) validateUser.getGlucoseSettings().getTargetStartValue_mgdl();

        Constants.TargetEndValue_mgdl = (float) validateUser.getGlucoseSettings().getTargetEndValue_mgdl();

        Constants.TargetStartValue_mmol = (float) validateUser.getGlucoseSettings().getTargetStartValue_mmol();

        Constants.TargetEndValue_mmol = (float) validateUser.getGlucoseSettings().getTargetEndValue_mmol();

        Constants.DisplayUnit = validateUser.getGlucoseSettings().getDisplayUnit();

        // Only steps, sleep and goal are copied here; the other activity fields of the global
        // object keep their current values.
        Constants.currentUserActivitySensorSettings.setGoalSteps(validateUser.getActivitySensorSettings().getGoalSteps());

        Constants.currentUserActivitySensorSettings.setGoalSleep(validateUser.getActivitySensorSettings().getGoalSleep());

        Constants.currentUserActivitySensorSettings.setGoal(validateUser.getActivitySensorSettings().getGoal());

        SharedPreferences sharedpreferences = getSharedPreferences(LogInScreenNew.LOGIN_USER_DETAILS,
                                                                   Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(LogInScreenNew.LOGIN_USER_EMAIL, validateUser.getEmail());

        editor.putString(LogInScreenNew.LOGIN_USER_SALT, validateUser.getSalt());

        // commit stores the salt synchronously, so an offline login right after this one can use
        // it.
        editor.commit();
    }

    /**
     * For update-site accounts only names, email, typed password and KeyIdentifier become global;
     * nothing is written to the database here.
     */
    private void setUpdatesiteUserDetails() {

        Constants.FIRST_NAME = validateUser.getFirstName();

        Constants.LAST_NAME = validateUser.getLastName();

        Constants.EMAIL_ID = validateUser.getEmail();

        Constants.PASSWORD = etLogInPassword.getText().toString();

        Constants.KEY_IDENTIFIER = validateUser.getKeyIdentifier();
    }

    /**
     * Builds the User row for a new account. DOB and GlobalTime are parsed with
     * yyyy-MM-dd'T'HH:mm:ss in the device time zone and stored as epoch milliseconds cast to
     * double; parse reads only the leading part, so trailing milliseconds in the text are ignored,
     * while text that does not fit throws ParseException to the caller.
     */
    private ContentValues getUserContentValues() throws Exception {

        Constants.encryptedPassword = validateUser.getEncryptedPassword();

        ContentValues values = new ContentValues();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date dobDate = sdf.parse(validateUser.getDOB());

        Date createdDate = sdf.parse(validateUser.getGlobalTime());

        values.put("FirstName", validateUser.getFirstName());

        values.put("LastName", validateUser.getLastName());

        values.put("Gender", validateUser.getGender());

        values.put("DOB", (double) dobDate.getTime());

        values.put("HeightCM", validateUser.getHeightCm());

        values.put("HeightFeet", validateUser.getHeightFeet());

        values.put("HeightInch", validateUser.getHeightInch());

        values.put("EMailId", validateUser.getEmail());

        values.put("Password", validateUser.getEncryptedPassword());

        values.put("IsEmailVerified", validateUser.getIsEmailVerified());

        values.put("isDoubleOptInNewsletter", validateUser.getIsDoubleOptInNewsletter());

        // GDPR fields come from this session's acceptance when it happened, otherwise from the
        // values the server sent.
        if (isGDPRAcceptedByUser == 1) {

            Date date = new Date();

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            values.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(date));

            values.put("GDPRAcceptedPlatform", "ANDROID");

            values.put("IsGDPRAccepted", isGDPRAcceptedByUser);

            values.put("GlobalTime", utcFormat.format(date));

        } else {

            values.put("GDPRAcceptedDateTime",
                       UserDataHelper.getGDPRUTCFormatValue(validateUser.getGDPRAcceptedDateTime()));

            values.put("GDPRAcceptedPlatform", validateUser.getGDPRAcceptedPlatform());

            values.put("IsGDPRAccepted", validateUser.getIsGDPRAccepted());

            values.put("GlobalTime", validateUser.getGlobalTime().toString());
        }

        values.put("CreatedDate", (double) createdDate.getTime());

        values.put("ShowTutorial", true);

        values.put("IsNewRecord", true);

        values.put("IsGuestUser", Constants.IS_GUEST);

        // This put replaces either GlobalTime set above, so the row always stores the server's
        // GlobalTime text.
        values.put("GlobalTime", validateUser.getGlobalTime().toString());

        values.put("FinalIdentifier", validateUser.getFinalIdentifier());

        // The device id resolved by UserOperationTask before the insert.
        values.put("DeviceId", Constants.APP_DEVICE_ID);

        values.put("Source", validateUser.getSource());

        return values;
    }

    /**
     * Matches the email case-insensitively, then email plus the already hashed password. A full
     * match loads the user, its settings, glucose and activity settings into Constants, marks the
     * row last active and records an offline login when no network is up, giving USER_EXISTS. An
     * email match alone gives ANOTHER_USER_EXISTS; no email match gives INTERNET_NOT_WORKING
     * offline and ERROR online; exceptions give ERROR.
     */
    private int checkForLoginUser(String emailId, String password) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // stays ERROR when the user is unknown while online
        int code = ERROR;

        try {

            Cursor cursor = database.query("User", null, "UPPER(EmailId)=?",
                                           new String[]{emailId.toUpperCase()}, null, null, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                // User Found

                cursor.close();

                // The password is compared exactly as stored, so the caller must pass the same
                // hashing form that was saved in the Password column.
                cursor = database.query("User", null, "UPPER(EmailId)=? AND Password=?",
                                        new String[]{emailId.toUpperCase(), password}, null, null, null);

                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                    // password also match

                    int userId = cursor.getInt(cursor.getColumnIndex("UserId"));

                    // setUserDetails also sets Constants.USER_ID to this userId, which the update
                    // below relies on.
                    setUserDetails(userDataHelper.getCurrentUserDetails(userId));

                    setUserSettings(settingsDataHelper.getCurrentUserSettings(userId));

                    setGlucoseSettings(settingsDataHelper.getGlucoseSettingsForUser());

                    setActivitySensorSettings(settingsDataHelper.getActivitySensorSettingsForUser(userId));

                    cursor.close();

                    cursor = database.query("User", null, "UserId=?",
                                            new String[]{String.valueOf(userId)}, null, null, null);

                    if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                        ContentValues cv = new ContentValues();

                        cv.put("IsLastActive", true);

                        // Constants.USER_ID equals userId here because setUserDetails ran above.
                        database.update("User", cv, "UserId=" + Constants.USER_ID, null);
                    }

                    cursor.close();

                    boolean haveInternet = haveInternet();

                    if (!haveInternet) {

                        if (sharedPreferences != null) {

                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putBoolean(IS_OFFLINE_LOGIN, true);

                            editor.commit();
                        }
                    }

                    code = USER_EXISTS;

                } else {

                    code = ANOTHER_USER_EXISTS;
                }

            } else {

                if (!haveInternet()) {

                    code = INTERNET_NOT_WORKING;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "checkForLoginUser : " + e);

            log.error(TAG + " : checkForLoginUser", e);

            code = ERROR;

        } finally {

            // The database is released only while the handle is still open.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return code;
    }

    /**
     * True only when an active network exists and reports itself connected; whether the server
     * answers is not tested.
     */
    @Override
    public boolean haveInternet() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null || !ni.isConnected()) {

            return false;
        }

        return true;
    }

    /**
     * Copies the target ranges in both units and the display unit into Constants, narrowing the
     * range values to float.
     */
    private void setGlucoseSettings(GlucoseSettings glucoseSettings) {

        Constants.TargetStartValue_mgdl = (float) glucoseSettings.getTargetStartValue_mgdl();

        Constants.TargetEndValue_mgdl = (float) glucoseSettings.getTargetEndValue_mgdl();

        Constants.TargetStartValue_mmol = (float) glucoseSettings.getTargetStartValue_mmol();

        Constants.TargetEndValue_mmol = (float) glucoseSettings.getTargetEndValue_mmol();

        Constants.DisplayUnit = glucoseSettings.getDisplayUnit();
    }

    /**
     * Loads a stored user into Constants, including its UserId and device id; the plain password
     * is taken from the field, not from the stored record.
     */
    private void setUserDetails(UserDetails userDetails) throws java.text.ParseException {

        Constants.USER_ID = userDetails.getUserId();

        Constants.APP_DEVICE_ID = userDetails.getDeviceId();

        Constants.FIRST_NAME = userDetails.getFirstName();

        Constants.LAST_NAME = userDetails.getLastName();

        updateConstantDOB("setUserDetails", userDetails.getDOB());

        Constants.Gender = userDetails.getGender();

        Constants.HeightCM = userDetails.getHeightCm();

        Constants.HeightFeet = userDetails.getHeightFeet();

        Constants.HeightInch = userDetails.getHeightInch();

        Constants.EMAIL_ID = userDetails.getEmail();

        Constants.PASSWORD = etLogInPassword.getText().toString();

        Constants.encryptedPassword = userDetails.getPassword();

        Constants.FINAL_IDENTIFIER = userDetails.getFinalIdentifier();

        Constants.Gender = userDetails.getGender();
    }

    /**
     * Copies the language and the metric, date and time formats into Constants.
     */
    private void setUserSettings(Settings settings) {

        Constants.LANGUAGE = settings.getLanguage();

        Constants.METRIC_FORMAT = settings.getMetricFormat();

        Constants.DATE_FORMAT = settings.getDateFormat();

        Constants.TIME_FORMAT = settings.getTimeFormat();
    }

    /**
     * Copies every field of the given activity settings into the global object; a null or empty
     * MAC address is stored as the empty string, and the goal is set to the step goal.
     */
    private void setActivitySensorSettings(ActivitySensorSettings asSettings) {

        Constants.currentUserActivitySensorSettings.setUserId(asSettings.getUserId());

        Constants.currentUserActivitySensorSettings.setGoalSteps(asSettings.getGoalSteps());

        Constants.currentUserActivitySensorSettings.setWeightKg(asSettings.getWeightKg());

        Constants.currentUserActivitySensorSettings.setWeightPound(asSettings.getWeightPound());

        Constants.currentUserActivitySensorSettings.setStrideWalkCM(asSettings.getStrideWalkCM());

        Constants.currentUserActivitySensorSettings.setStrideWalkFt(asSettings.getStrideWalkFt());

        Constants.currentUserActivitySensorSettings.setStrideWalkInch(asSettings.getStrideWalkInch());

        Constants.currentUserActivitySensorSettings.setStrideRunCM(asSettings.getStrideRunCM());

        Constants.currentUserActivitySensorSettings.setStrideRunFt(asSettings.getStrideRunFt());

        Constants.currentUserActivitySensorSettings.setStrideRunInch(asSettings.getStrideRunInch());

        Constants.currentUserActivitySensorSettings.setCreatedDate(asSettings.getCreatedDate());

        Constants.currentUserActivitySensorSettings.setUpdatedDate(asSettings.getUpdatedDate());

        Constants.currentUserActivitySensorSettings.setRevision(asSettings.getRevision());

        Constants.currentUserActivitySensorSettings.setDeletedDate(asSettings.getDeletedDate());

        Constants.currentUserActivitySensorSettings.setIsDeleted(asSettings.getIsDeleted());

        Constants.currentUserActivitySensorSettings.setGlobalTime(asSettings.getGlobalTime());

        Constants.currentUserActivitySensorSettings.setIsNewRecord(asSettings.getIsNewRecord());

        Constants.currentUserActivitySensorSettings.setSource(asSettings.getSource());

        Constants.currentUserActivitySensorSettings.setUpdatedSource(asSettings.getUpdatedSource());

        Constants.currentUserActivitySensorSettings.setGoalUnit(asSettings.getGoalUnit());

        Constants.currentUserActivitySensorSettings.setGoalSleep(asSettings.getGoalSleep());

        Constants.currentUserActivitySensorSettings.setAlarmStatus(asSettings.getAlarmStatus());

        Constants.currentUserActivitySensorSettings.setAlarmHour(asSettings.getAlarmHour());

        Constants.currentUserActivitySensorSettings.setAlarmMinute(asSettings.getAlarmMinute());

        if (asSettings.getMacAddress() != null && asSettings.getMacAddress().length() > 0) {

            Constants.currentUserActivitySensorSettings.setMacAddress(asSettings.getMacAddress());
        } else {

            Constants.currentUserActivitySensorSettings.setMacAddress("");
        }

        Constants.currentUserActivitySensorSettings.setOver100PctGoal(asSettings.getOver100PctGoal());

        Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(asSettings.getCalorieBurnedPerStep());

        Constants.currentUserActivitySensorSettings.setBMR(asSettings.getBMR());

        Constants.currentUserActivitySensorSettings.setCalorieGoal(asSettings.getCalorieGoal());

        Constants.currentUserActivitySensorSettings.setGoal(asSettings.getGoalSteps());
    }

    /**
     * Starts the cloud conversion only while flag is true; otherwise the click has no visible
     * effect.
     */
    private void performTask() {

        if (flag) {

            new UpdateGuestUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cloud route. It posts the local profile with the typed credentials to the create-user
     * service and, for an accepted account, rewrites local rows with the server's identity,
     * settings and device id, replaces the old Source prefix in stored records, seeds the sync
     * tables and starts synchronization.
     */
    private class UpdateGuestUser extends AsyncTask<Void, String, Integer> {

        public static final int START_TABBED_ACTIVITY = 0;

        public static final int INVALID_USER_DETAILS = 1;

        /**
         * ERROR is 3 here, a constant of this class that hides the outer one.
         */
        public static final int ACCOUNT_BLOCKED = 2;

        public static final int ERROR = 3;

        @Override
        protected void onPreExecute() {

            showProgressDialog(LogInScreenNew.this, getResources().getString(R.string.login_dialog_desc), false);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            boolean haveInternet = haveInternet();

            if (haveInternet) {

                try {

                    if (Constants.IS_CLOUD) {

                        // The reply is also stored in webResponse by callExistingUserWebService.
                        String response = callExistingUserWebService();

                        Gson gson = new Gson();

                        newUserDetails = gson.fromJson(response, PostCreateNewUserDetails.class);

                        // A null parse and a blocked flag both end as ACCOUNT_BLOCKED.
                        if (newUserDetails != null) {

                            if (!newUserDetails.getsendMaxFailedPasswordAttemptEmail()) {

                                // Without a FinalIdentifier the reply counts as invalid user
                                // details.
                                if (newUserDetails.getFinalIdentifier() != null) {

                                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

                                    String deviceId = newUserDetails.getDeviceId();

                                    Constants.encryptedPassword = newUserDetails.getEncryptedPassword();

                                    Constants.EMAIL_ID = newUserDetails.getEmail();

                                    // The row of the current local user, the one being converted.
                                    Cursor checkCursor = database.rawQuery(
                                            "Select * from User Where UserId=" + Constants.USER_ID, null);

                                    checkCursor.moveToFirst();

                                    // Device id order: the server's id, else the stored one unless
                                    // it equals the fixed marker literal below, else a newly
                                    // requested id.
                                    if (deviceId == null) {

                                        if (checkCursor.getCount() > 0 && checkCursor.getString(checkCursor
                                                                                                        .getColumnIndex(
                                                                                                                "DeviceId")) != null) {

                                            if (checkCursor.getString(checkCursor.getColumnIndex("DeviceId")).equals(
                                                    "******")) {

                                                Constants.APP_DEVICE_ID = getDeviceIdForDevice(newUserDetails
                                                                                                       .getFinalIdentifier(),
                                                                                               "AN",
                                                                                               Utilities
                                                                                                       .getVersionNumber(
                                                                                                               1));

                                            } else {

                                                Constants.APP_DEVICE_ID = checkCursor.getString(checkCursor
                                                                                                        .getColumnIndex(
                                                                                                                "DeviceId"));
                                            }

                                        } else {

                                            Constants.APP_DEVICE_ID =
                                                    getDeviceIdForDevice(newUserDetails.getFinalIdentifier(), "AN",
                                                                         Utilities.getVersionNumber(1));
                                        }

                                    } else {

                                        Constants.APP_DEVICE_ID = deviceId;
                                    }

                                    String[] tableNames = {"User", "Settings", "GlucoseSettings", "ASSettings",
                                                           "DeviceClassDurationSettings", "Measurements",
                                                           "ScaleMeasurements", "GlucoseMeasurements", "Medication",
                                                           "UserDevices", "MeasurementMedicationRef",
                                                           "DeviceClientRelationship", "ASMeasurementDetails",
                                                           "ASMeasurements", "SleepMaster"};

                                    // New Source prefix: the app type and version constant
                                    // followed by the resolved device id.
                                    String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID;

                                    Cursor sourceCursor = database.query("User", new String[]{"Source"},
                                                                         "UserId=" + Constants.USER_ID, null,
                                                                         null,
                                                                         null, null);

                                    if (sourceCursor != null && sourceCursor.getCount() > 0) {

                                        sourceCursor.moveToFirst();

                                        // The first 11 characters of the user's current Source
                                        // serve as the old prefix; a Source shorter than 11
                                        // characters throws and the task returns ERROR.
                                        String oldSource = sourceCursor.getString(0).substring(0, 11);

                                        for (String tableName : tableNames) {

                                            // For each listed table, this user's rows whose Source
                                            // or UpdatedSource starts with the old prefix get the
                                            // prefix replaced in both columns; SQL replace changes
                                            // every occurrence of the prefix text, and the doubled
                                            // percent sign in LIKE matches the same as a single
                                            // one.
                                            database.execSQL(
                                                    "Update " + tableName + " Set Source = replace(Source, '"
                                                    + oldSource
                                                    + "', '"
                                                    + updatedSource
                                                    + "'), UpdatedSource = replace(UpdatedSource, '"
                                                    + oldSource
                                                    + "', '"
                                                    + updatedSource
                                                    + "') where UserId = "
                                                    + Constants.USER_ID
                                                    + " And (Source like '"
                                                    + oldSource
                                                    + "%%' OR UpdatedSource like '"
                                                    + oldSource
                                                    + "%%')");
                                        }

                                        // DeviceClientDetails has no user filter here, so every
                                        // row carrying the old prefix changes.
                                        database.execSQL(
                                                "Update DeviceClientDetails Set Source = replace(Source, '"
                                                + oldSource
                                                + "', '"
                                                + updatedSource
                                                + "'), UpdatedSource = replace(UpdatedSource, '"
                                                + oldSource
                                                + "', '"
                                                + updatedSource
                                                + "') where (Source like '"
                                                + oldSource
                                                + "%%' OR UpdatedSource like '" + oldSource
                                                + "%%')");

                                        // SleepDetails is matched and rewritten on Source alone.
                                        database.execSQL(
                                                "Update SleepDetails Set Source = replace(Source, '"
                                                + oldSource
                                                + "', '" + updatedSource
                                                + "') where UserId = " + Constants.USER_ID
                                                + " And (Source like '" + oldSource
                                                + "%%')");

                                        // Queued sync records hold serialized row text, so the
                                        // prefix is replaced inside RecordData for this user's
                                        // entries as well.
                                        database.execSQL(
                                                "Update SynchronizationQueue Set RecordData = replace(RecordData, '"
                                                + oldSource
                                                + "', '" + updatedSource
                                                + "') where UserId = " + Constants.USER_ID);

                                        sourceCursor.close();
                                    }

                                    // Without a User row for the current id nothing is updated and
                                    // the login counts as invalid.
                                    if (checkCursor.getCount() > 0) {

                                        database.update("User", getUpdateduserCV(),
                                                        "UserId=" + Constants.USER_ID,
                                                        null);

                                        database.update("Settings", getUpdatedSystemSettingsCV(),
                                                        "UserId=" + Constants.USER_ID, null);

                                        // getCurrentActivitySensorSettings fills the global object
                                        // from the reply only when an ASSettings row exists;
                                        // otherwise the unchanged global object is written.
                                        ActivitySensorSettings asSettings = getCurrentActivitySensorSettings(
                                                newUserDetails.getActivitySensorSettings());

                                        settingsDataHelper.updateASSettingsForHC(asSettings);

                                        database.update("GlucoseSettings", getUpdatedGlucoseSettingsCV(),
                                                        "UserId=" + Constants.USER_ID, null);

                                        // Each server duration entry updates the local row with
                                        // the same UserId and Duration; an entry without a
                                        // matching local row changes nothing.
                                        if (newUserDetails.getDeviceClassDurationSetting().size() != 0) {

                                            for (int i = 0; i < newUserDetails.getDeviceClassDurationSetting().size
                                                    (); i++) {

                                                database.update("DeviceClassDurationSettings",
                                                                getUpdatedDevicesettingsCV(i),
                                                                "UserId=? and Duration=?",
                                                                new String[]{Constants.USER_ID + "", newUserDetails
                                                                        .getDeviceClassDurationSetting().get(i)
                                                                        .getDuration()});
                                            }
                                        }

                                        Cursor c = database
                                                .rawQuery("Select * from User where UserId=" + Constants.USER_ID,
                                                          null);

                                        if (c != null && c.getCount() > 0) {

                                            if (c.moveToFirst()) {

                                                ContentValues cv = new ContentValues();

                                                cv.put("IsLastActive", true);

                                                database.update("User", cv,
                                                                "UserId=" + Constants.USER_ID, null);
                                            }
                                        }

                                        c.close();

                                        // Update IsLastActive Field

                                        String query = "Update User set IsLastActive=0 where UserId <>" + Constants
                                                .USER_ID;

                                        database.execSQL(query);

                                        insert_SyncRecordHistory();

                                        insertUserSyncSettings();

                                        DatabaseManager.getInstance().closeDatabase();

                                        // The device leaves cloud and guest mode only after all
                                        // rows are rewritten.
                                        Constants.IS_CLOUD = false;

                                        Constants.IS_GUEST = false;

                                        String message = getString(R.string.Progress_Synchronization);

                                        // publishProgress shows the synchronization text in the
                                        // dialog through onProgressUpdate on the UI thread.
                                        publishProgress(message);

                                        ApplicationMgmt.closeTabbedActivity();

                                        // Synchronization is started from this background thread
                                        // before the main screen opens.
                                        new Synchronization(LogInScreenNew.this).startSynchronization();

                                        return START_TABBED_ACTIVITY;

                                    } else {

                                        return INVALID_USER_DETAILS;
                                    }

                                } else {

                                    return INVALID_USER_DETAILS;
                                }

                            } else {

                                return ACCOUNT_BLOCKED;
                            }

                        } else {

                            return ACCOUNT_BLOCKED;
                        }
                    }

                } catch (Exception e) {

                    Log.e(TAG, "performTask()", e);

                    log.error("performTask() - ", e);

                    return ERROR;
                }
            }

            // Reached offline or when IS_CLOUD is false, both shown as a server failure.
            return ERROR;
        }


        @Override
        protected void onProgressUpdate(String... values) {


            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {

            cancelProgressDialog();

            if (result == START_TABBED_ACTIVITY) {

                // The global IS_LANGUAGE flag is set only on success, before the main screen
                // opens.
                Constants.IS_LANGUAGE = true;

                Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);

                TabbedActivity.isFromOtherActivity = true;

                startActivity(intent);

                finish();

            } else if (result == INVALID_USER_DETAILS) {

                if (!isFinishing()) {

                    showError(getResources().getString(R.string.Validations_InvalidCredentials));
                }

            } else if (result == ACCOUNT_BLOCKED) {

                if (!isFinishing()) {

                    showError(getResources().getString(R.string.Account_Blocked));
                }

            } else if (result == ERROR) {

                if (!isFinishing()) {

                    showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
                }
            }
        }
    }

    /**
     * Loads DOB, height and gender of the current local user into Constants, then posts
     * createUserInfoMap to the create-user endpoint and returns the raw reply, also keeping it in
     * webResponse. Without a User row the previous Constants values go into the request.
     */
    private String callExistingUserWebService() throws IOException {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor checkCursor = database.query("User", null, "UserId=" + Constants.USER_ID, null, null,
                                            null, null);

        if (checkCursor.getCount() != 0) {

            if (checkCursor.moveToFirst()) {

                // DOB is stored as epoch milliseconds; the hour-of-half-day, minute, second and
                // millisecond fields are set to zero, and the result is formatted with
                // yyyy-MM-dd'T'HH:mm:ss.SSS in the device time zone.
                long dob = checkCursor.getLong(checkCursor.getColumnIndex("DOB"));

                Date datee = new Date(dob);

                final Calendar cal = Calendar.getInstance();

                cal.setTime(datee);

                cal.set(Calendar.HOUR, 0);

                cal.set(Calendar.MINUTE, 0);

                cal.set(Calendar.SECOND, 0);

                cal.set(Calendar.MILLISECOND, 0);

                datee = new Date(cal.getTimeInMillis());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

                Constants.DOB = sdf.format(datee);

                Constants.HeightCM = checkCursor.getInt(checkCursor.getColumnIndex("HeightCM"));

                Constants.HeightInch = checkCursor.getInt(checkCursor.getColumnIndex("HeightInch"));

                Constants.HeightFeet = checkCursor.getInt(checkCursor.getColumnIndex("HeightFeet"));

                Constants.Gender = checkCursor.getInt(checkCursor.getColumnIndex("Gender"));
            }
        }

        checkCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        PostCreateNewUserService createUserService = new PostCreateNewUserService();

        String response = createUserService.callWebErvice(
                "https://sync.vendor.example/WebAPI/User/PostCreateNewUser/", createUserInfoMap());

        webResponse = response;

        return response;
    }

    /**
     * Builds the request body from userEmail, userPassword and the profile in Constants.
     * IsAlreadyCloudUser is true while KeyIdentifier and DeviceClassDurationSetting are sent as
     * null, and each nested settings map reloads its values from the database while the body is
     * built.
     */
    private Map<Object, Object> createUserInfoMap() {

        Map<Object, Object> userInfoMap = new HashMap<Object, Object>();

        userInfoMap.put("Email", userEmail);

        userInfoMap.put("Password", userPassword);

        userInfoMap.put("FirstName", Constants.FIRST_NAME);

        userInfoMap.put("LastName", Constants.LAST_NAME);

        userInfoMap.put("Gender", Constants.Gender);

        userInfoMap.put("UserLevel", "Advanced");

        userInfoMap.put("DOB", Constants.DOB);

        userInfoMap.put("HeightCm", Constants.HeightCM);

        userInfoMap.put("HeightFeet", Constants.HeightFeet);

        userInfoMap.put("HeightInch", Constants.HeightInch);

        userInfoMap.put("Source", Constants.APP_TYPE_AND_VERSION);

        userInfoMap.put("IsCreateFromIPhone", true);

        userInfoMap.put("IsAlreadyCloudUser", true);

        userInfoMap.put("KeyIdentifier", null);

        userInfoMap.put("Settings", getSystemSettingsMap());

        userInfoMap.put("GlucoseSettings", getGlucoseSettingsMap());

        userInfoMap.put("ActivitySensorSettings", getASSettingsMap());

        userInfoMap.put("DeviceClassDurationSetting", null);

        userInfoMap.put("culture", Constants.LANGUAGE);

        return userInfoMap;
    }

    /**
     * Refreshes date, time, metric, language and first-day-of-week values in Constants from the
     * local Settings row and returns them as a map; without a row, whatever Constants already held
     * is sent.
     */
    private Map<Object, Object> getSystemSettingsMap() {

        Map<Object, Object> systemSettingsMap = new HashMap<Object, Object>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor settingsCursor = database.query("Settings", null, "UserId=" + Constants.USER_ID,
                                               null, null, null, null);

        if (settingsCursor.getCount() != 0) {

            if (settingsCursor.moveToFirst()) {

                Constants.DATE_FORMAT = settingsCursor.getString(settingsCursor.getColumnIndex("DateFormat"));

                Constants.TIME_FORMAT = settingsCursor.getString(settingsCursor.getColumnIndex("TimeFormat"));

                Constants.METRIC_FORMAT = settingsCursor.getString(
                        settingsCursor.getColumnIndex("MetricFormat"));

                Constants.LANGUAGE = settingsCursor.getString(settingsCursor.getColumnIndex("Language"));

                Constants.FIRST_DAY_OF_WEEK = settingsCursor.getInt(
                        settingsCursor.getColumnIndex("FirstDayOfWeek"));
            }
        }

        settingsCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        systemSettingsMap.put("TimeFormat", Constants.TIME_FORMAT);

        systemSettingsMap.put("DateFormat", Constants.DATE_FORMAT);

        systemSettingsMap.put("MetricFormat", Constants.METRIC_FORMAT);

        systemSettingsMap.put("Language", Constants.LANGUAGE);

        systemSettingsMap.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);

        return systemSettingsMap;
    }

    /**
     * Same pattern for glucose settings; the global time is sent under the key GLOBAL_TIME.
     */
    private Map<Object, Object> getGlucoseSettingsMap() {

        Map<Object, Object> glucoseSettingsMap = new HashMap<Object, Object>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor glucoseCursor = database.query("GlucoseSettings", null,
                                              "UserId=" + Constants.USER_ID, null, null, null,
                                              null);

        if (glucoseCursor.getCount() != 0) {

            if (glucoseCursor.moveToFirst() && !glucoseCursor.isAfterLast()) {

                Constants.DisplayUnit = glucoseCursor.getString(
                        glucoseCursor.getColumnIndex("DisplayUnit"));

                Constants.TargetStartValue_mmol = glucoseCursor.getFloat(
                        glucoseCursor.getColumnIndex("TargetStartValue_mmol"));

                Constants.TargetEndValue_mmol = glucoseCursor.getFloat(
                        glucoseCursor.getColumnIndex("TargetEndValue_mmol"));

                Constants.TargetStartValue_mgdl = glucoseCursor.getFloat(
                        glucoseCursor.getColumnIndex("TargetStartValue_mgdl"));

                Constants.TargetEndValue_mgdl = glucoseCursor.getFloat(
                        glucoseCursor.getColumnIndex("TargetEndValue_mgdl"));

                Constants.GLOBAL_TIME = glucoseCursor.getString(
                        glucoseCursor.getColumnIndex("GlobalTime"));
            }
        }

        glucoseCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        glucoseSettingsMap.put("DisplayUnit", Constants.DisplayUnit);

        glucoseSettingsMap.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol);

        glucoseSettingsMap.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol);

        glucoseSettingsMap.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl);

        glucoseSettingsMap.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl);

        glucoseSettingsMap.put("GLOBAL_TIME", Constants.GLOBAL_TIME);

        return glucoseSettingsMap;
    }

    /**
     * Same pattern for the step goal and the walk and run stride lengths from ASSettings.
     */
    private Map<Object, Object> getASSettingsMap() {

        Map<Object, Object> asSettingsMap = new HashMap<Object, Object>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = database.query("ASSettings", null,
                                       "UserId=" + Constants.USER_ID, null, null, null,
                                       null);

        if (cursor.getCount() != 0) {

            if (cursor.moveToFirst() && !cursor.isAfterLast()) {

                Constants.GoalSteps = cursor.getInt(cursor.getColumnIndex("GoalSteps"));

                Constants.StrideWalkCm = cursor.getInt(cursor.getColumnIndex("StrideWalkCm"));

                Constants.StrideWalkFt = cursor.getInt(cursor.getColumnIndex("StrideWalkFt"));

                Constants.StrideWalkInch = cursor.getInt(
                        cursor.getColumnIndex("StrideWalkInch"));

                Constants.StrideRunCm = cursor.getInt(cursor.getColumnIndex("StrideRunCm"));

                Constants.StrideRunFt = cursor.getInt(cursor.getColumnIndex("StrideRunFt"));

                Constants.StrideRunInch = cursor.getInt(cursor.getColumnIndex("StrideRunInch"));
            }
        }

        cursor.close();

        DatabaseManager.getInstance().closeDatabase();

        asSettingsMap.put("GoalSteps", Constants.GoalSteps);

        asSettingsMap.put("StrideWalkCm", Constants.StrideWalkCm);

        asSettingsMap.put("StrideWalkFt", Constants.StrideWalkFt);

        asSettingsMap.put("StrideWalkInch", Constants.StrideWalkInch);

        asSettingsMap.put("StrideRunCm", Constants.StrideRunCm);

        asSettingsMap.put("StrideRunFt", Constants.StrideRunFt);

        asSettingsMap.put("StrideRunInch", Constants.StrideRunInch);

        return asSettingsMap;
    }

    /**
     * Builds the Settings update from the server reply while keeping the local first day of week.
     * Values are filled only when a local Settings row exists, otherwise an empty ContentValues
     * comes back; Constants.LANGUAGE is switched to the server's language as a side effect.
     */
    private ContentValues getUpdatedSystemSettingsCV() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor systemCursor = database.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null);

        ContentValues values = new ContentValues();

        if (systemCursor.getCount() != 0) {

            if (systemCursor.moveToFirst()) {

                values.put("UserId", Constants.USER_ID);

                values.put("DateFormat", newUserDetails.getSettings().getDateFormat());

                values.put("TimeFormat", newUserDetails.getSettings().getTimeFormat());

                values.put("MetricFormat", newUserDetails.getSettings().getMetricFormat());

                values.put("Language", newUserDetails.getSettings().getLanguage());

                values.put("Version", newUserDetails.getSettings().getVersion());

                values.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);

                values.put("GlobalTime", newUserDetails.getSettings().getGlobalTime());

                values.put("CreatedDate", newUserDetails.getSettings().getCreatedDate());

                values.put("UpdatedDate", newUserDetails.getSettings().getUpdatedDate());

                values.put("Revision", newUserDetails.getSettings().getRevision());

                values.put("DeletedDate", newUserDetails.getSettings().getDeletedDate());

                values.put("IsDeleted", newUserDetails.getSettings().getIsDeleted());

                values.put("IsNewRecord", newUserDetails.getSettings().getIsNewRecord());

                values.put("Source", newUserDetails.getSettings().getSource());

                Constants.LANGUAGE = newUserDetails.getSettings().getLanguage();
            }
        }

        systemCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return values;
    }

    /**
     * Glucose update taken from the reply and always marked as a new record; empty when the user
     * has no local row.
     */
    private ContentValues getUpdatedGlucoseSettingsCV() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor glucoseCursor = database.rawQuery(
                "Select * From GlucoseSettings where UserId=" + Constants.USER_ID, null);

        ContentValues values = new ContentValues();

        if (glucoseCursor.getCount() != 0) {

            if (glucoseCursor.moveToFirst()) {

                values.put("UserId", Constants.USER_ID);

                values.put("DisplayUnit", newUserDetails.getGlucoseSettings().getDisplayUnit());

                values.put("TargetStartValue_mmol",
                           newUserDetails.getGlucoseSettings().getTargetStartValue_mmol());

                values.put("TargetEndValue_mmol",
                           newUserDetails.getGlucoseSettings().getTargetEndValue_mmol());

                values.put("TargetStartValue_mgdl",
                           newUserDetails.getGlucoseSettings().getTargetStartValue_mgdl());

                values.put("TargetEndValue_mgdl",
                           newUserDetails.getGlucoseSettings().getTargetEndValue_mgdl());

                values.put("Revision", newUserDetails.getGlucoseSettings().getRevision());

                values.put("IsDeleted", newUserDetails.getGlucoseSettings().getIsDeleted());

                values.put("IsNewRecord", true);

                values.put("GlobalTime", newUserDetails.getGlucoseSettings().getGlobalTime());

                values.put("Source", newUserDetails.getGlucoseSettings().getSource());
            }
        }

        glucoseCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return values;
    }

    /**
     * Copies the server's activity settings into the global object, with UserId set to the current
     * user, only when a local ASSettings row exists, and returns that global object either way.
     * The database is released in finally.
     */
    private ActivitySensorSettings getCurrentActivitySensorSettings(ActivitySensorSettings asSettings) {
        String query = "Select * From ASSettings where UserId=" + Constants.USER_ID;

        Cursor asSettingCursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
        try {

            if (asSettingCursor.getCount() != 0) {

                if (asSettingCursor.moveToFirst()) {

                    Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);

                    Constants.currentUserActivitySensorSettings.setGoalSteps(asSettings.getGoalSteps());

                    Constants.currentUserActivitySensorSettings.setGoalUnit(asSettings.getGoalUnit());

                    Constants.currentUserActivitySensorSettings.setGoalSleep(asSettings.getGoalSleep());

                    Constants.currentUserActivitySensorSettings.setWeightKg(asSettings.getWeightKg());

                    Constants.currentUserActivitySensorSettings.setWeightPound(asSettings.getWeightPound());

                    Constants.currentUserActivitySensorSettings.setStrideWalkCM(asSettings.getStrideWalkCM());

                    Constants.currentUserActivitySensorSettings.setStrideWalkFt(asSettings.getStrideWalkFt());

                    Constants.currentUserActivitySensorSettings.setStrideWalkInch(asSettings.getStrideWalkInch());

                    Constants.currentUserActivitySensorSettings.setStrideRunCM(asSettings.getStrideRunCM());

                    Constants.currentUserActivitySensorSettings.setStrideRunFt(asSettings.getStrideRunFt());

                    Constants.currentUserActivitySensorSettings.setStrideRunInch(asSettings.getStrideRunInch());

                    Constants.currentUserActivitySensorSettings.setCreatedDate(asSettings.getCreatedDate());

                    Constants.currentUserActivitySensorSettings.setRevision(asSettings.getRevision());

                    Constants.currentUserActivitySensorSettings.setDeletedDate(asSettings.getDeletedDate());

                    Constants.currentUserActivitySensorSettings.setIsDeleted(asSettings.getIsDeleted());

                    Constants.currentUserActivitySensorSettings.setIsNewRecord(asSettings.getIsNewRecord());

                    Constants.currentUserActivitySensorSettings.setSource(asSettings.getSource());

                    Constants.currentUserActivitySensorSettings.setUpdatedSource(asSettings.getUpdatedSource());

                    Constants.currentUserActivitySensorSettings.setAlarmStatus(asSettings.getAlarmStatus());

                    Constants.currentUserActivitySensorSettings.setAlarmHour(asSettings.getAlarmHour());

                    Constants.currentUserActivitySensorSettings.setAlarmMinute(asSettings.getAlarmMinute());

                    Constants.currentUserActivitySensorSettings.setMacAddress(asSettings.getMacAddress());

                    Constants.currentUserActivitySensorSettings.setOver100PctGoal(asSettings.getOver100PctGoal());

                    Constants.currentUserActivitySensorSettings.setActiveMode(asSettings.getActiveMode());

                    Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(asSettings.getCalorieBurnedPerStep());
                }
            }

            asSettingCursor.close();

        } catch (Exception e) {

            e.printStackTrace();

            Log.d(TAG, "getCurrentActivitySensorSettings : " + e);

        } finally {

            DatabaseManager.getInstance().closeDatabase();
        }

        return Constants.currentUserActivitySensorSettings;
    }

    /**
     * Besides building the User update, it leaves guest mode, takes the server's names, identifier
     * and encrypted password into Constants and saves the server's email and salt for offline
     * login; these side effects happen even when no User row exists and the returned values stay
     * empty.
     */
    private ContentValues getUpdateduserCV() throws ParseException {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor userCursor = database.rawQuery("Select * From User where UserId=" + Constants.USER_ID, null);

        ContentValues values = new ContentValues();

        Constants.IS_GUEST = false;

        Constants.FIRST_NAME = newUserDetails.getFirstName();

        Constants.LAST_NAME = newUserDetails.getLastName();

        Constants.FINAL_IDENTIFIER = newUserDetails.getFinalIdentifier();

        Constants.encryptedPassword = newUserDetails.getEncryptedPassword();

        android.content.SharedPreferences.Editor editor = getSharedPreferences(LOGIN_USER_DETAILS, Context.MODE_PRIVATE)
                .edit();

        editor.putString(LOGIN_USER_EMAIL, newUserDetails.getEmail());

        editor.putString(LOGIN_USER_SALT, newUserDetails.getSalt());

        editor.commit();

        if (userCursor.getCount() != 0) {

            if (userCursor.moveToFirst()) {

                values.put("UserId", Constants.USER_ID);

                values.put("FirstName", newUserDetails.getFirstName());

                values.put("LastName", newUserDetails.getLastName());

                values.put("Gender", newUserDetails.getGender());

                values.put("HeightCM", newUserDetails.getHeightCm());

                values.put("HeightFeet", newUserDetails.getHeightFeet());

                values.put("HeightInch", newUserDetails.getHeightInch());

                values.put("EMailId", newUserDetails.getEmail());

                values.put("Password", newUserDetails.getEncryptedPassword());

                values.put("IsGuestUser", Constants.IS_GUEST);

                values.put("ShowTutorial", true);

                values.put("GlobalTime", newUserDetails.getGlobalTime());

                values.put("FinalIdentifier", newUserDetails.getFinalIdentifier());

                values.put("DeviceId", Constants.APP_DEVICE_ID);

                values.put("Source", newUserDetails.getSource());
            }
        }

        userCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return values;
    }

    /**
     * Row values for duration entry i of the cloud reply.
     */
    private ContentValues getUpdatedDevicesettingsCV(int i) {

        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);

        values.put("DeviceClassId",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getDeviceClassId());

        values.put("Duration",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getDuration());

        values.put("StartTime",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getStartTime());

        values.put("EndTime",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getEndTime());

        values.put("CreatedDate",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getCreatedDate());

        values.put("UpdatedDate",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getUpdatedDate());

        // Revision comes from the reply's top level, not from the duration entry.
        values.put("Revision", newUserDetails.getRevision());

        values.put("DeletedDate",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getDeletedDate());

        values.put("GlobalTime",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getGlobalTime());

        values.put("Source",
                   newUserDetails.getDeviceClassDurationSetting().get(i).getSource());

        return values;
    }

    /**
     * Settings row for a new account; CreatedDate takes the user's GlobalTime and FirstDayOfWeek
     * the current global value.
     */
    private ContentValues getSystemSettingContentValues() {

        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);

        values.put("DateFormat", validateUser.getSettings().getDateFormat());

        values.put("TimeFormat", validateUser.getSettings().getTimeFormat());

        values.put("MetricFormat", validateUser.getSettings().getMetricFormat());

        values.put("Language", validateUser.getSettings().getLanguage());

        values.put("Version", validateUser.getSettings().getVersion());

        values.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);

        values.put("GlobalTime", validateUser.getSettings().getGlobalTime());

        values.put("CreatedDate", validateUser.getGlobalTime());

        values.put("UpdatedDate", validateUser.getSettings().getUpdatedDate());

        values.put("Revision", validateUser.getSettings().getRevision());

        values.put("DeletedDate", validateUser.getSettings().getDeletedDate());

        values.put("IsDeleted", validateUser.getSettings().getIsDeleted());

        values.put("IsNewRecord", validateUser.getSettings().getIsNewRecord());

        values.put("Source", validateUser.getSettings().getSource());


        PackageManager manager = this.getPackageManager();

        PackageInfo info;

        String versionName = "";

        try {

            info = manager.getPackageInfo(this.getPackageName(), 0);

            versionName = "Version " + info.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            // the version stays empty
        }

        // This second Version put wins: the text Version followed by the package's versionName, or
        // the empty string when the package cannot be found.
        values.put("Version", versionName);

        return values;
    }

    /**
     * Fills the global activity settings from the reply, derives calories per step and BMR from
     * the weight, and inserts the row. Any exception is only logged, so a new account can end up
     * without an ASSettings row.
     */
    private void insertActivitySensorSettings(ActivitySensorSettings asSettings) {

        try {

            Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);

            Constants.currentUserActivitySensorSettings.setGoalSteps(asSettings.getGoalSteps());

            Constants.currentUserActivitySensorSettings.setStrideWalkCM(asSettings.getStrideWalkCM());

            Constants.currentUserActivitySensorSettings.setStrideWalkFt(asSettings.getStrideWalkFt());

            Constants.currentUserActivitySensorSettings.setStrideWalkInch(asSettings.getStrideWalkInch());

            Constants.currentUserActivitySensorSettings.setStrideRunCM(asSettings.getStrideRunCM());

            Constants.currentUserActivitySensorSettings.setStrideRunFt(asSettings.getStrideRunFt());

            Constants.currentUserActivitySensorSettings.setStrideRunInch(asSettings.getStrideRunInch());

            Constants.currentUserActivitySensorSettings.setGoalUnit(asSettings.getGoalUnit());

            Constants.currentUserActivitySensorSettings.setGoal(0);

            Constants.currentUserActivitySensorSettings.setGoalSleep(asSettings.getGoalSleep());

            Constants.currentUserActivitySensorSettings.setAlarmStatus(asSettings.getAlarmStatus());

            Constants.currentUserActivitySensorSettings.setAlarmHour(asSettings.getAlarmHour());

            Constants.currentUserActivitySensorSettings.setAlarmMinute(asSettings.getAlarmMinute());

            Constants.currentUserActivitySensorSettings.setMacAddress(asSettings.getMacAddress());

            Constants.currentUserActivitySensorSettings.setOver100PctGoal(asSettings.getOver100PctGoal());

            Constants.currentUserActivitySensorSettings.setWeightKg(asSettings.getWeightKg());

            Constants.currentUserActivitySensorSettings.setWeightPound(asSettings.getWeightPound());

            // Calories per step are weightKg times 693 minus 4500; for 70 kg that is 48510 minus
            // 4500, giving 44010.
            Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(Constants.currentUserActivitySensorSettings.getWeightKg() * 693.0f - 4500.0f);

            // BMR stays 0 when calculateBMR throws.
            int bmr = 0;

            try {

                bmr = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.getWeightKg());

            } catch (Exception e) {
                e.printStackTrace();
            }

            Constants.currentUserActivitySensorSettings.setCreatedDate(asSettings.getCreatedDate());

            Constants.currentUserActivitySensorSettings.setUpdatedDate(asSettings.getCreatedDate());// created is same as updated.

            Constants.currentUserActivitySensorSettings.setGlobalTime(asSettings.getGlobalTime());

            Constants.currentUserActivitySensorSettings.setSource(asSettings.getSource());

            Constants.currentUserActivitySensorSettings.setUpdatedSource(asSettings.getUpdatedSource());

            Constants.currentUserActivitySensorSettings.setBMR(bmr);

            Constants.currentUserActivitySensorSettings.setCalorieGoal(asSettings.getCalorieGoal());

            settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings);

        } catch (Exception e) {

            Log.d(TAG, "insertActivitySensorSettings : " + e);

            e.printStackTrace();
        }
    }

    /**
     * Reads the user's ASSettings row into the stride and goal constants and into the global
     * settings object; integer flag columns become true when greater than 0. Without a row nothing
     * changes.
     */
    private void setAsSettingsDetails() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor asSettingsCursor = database.rawQuery(
                "Select * from ASSettings where UserId="
                + Constants.USER_ID, null);

        if (asSettingsCursor != null && asSettingsCursor.getCount() > 0) {

            asSettingsCursor.moveToFirst();

            Constants.GoalSteps = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("GoalSteps"));

            Constants.StrideWalkFt = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideWalkFt"));

            Constants.StrideWalkCm = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideWalkCm"));

            Constants.StrideRunInch = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunInch"));

            Constants.StrideRunCm = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunCm"));

            Constants.StrideRunFt = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunFt"));

            Constants.StrideRunInch = asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunInch"));

            Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);

            Constants.currentUserActivitySensorSettings.setGoalSteps(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("GoalSteps")));

            Constants.currentUserActivitySensorSettings.setWeightKg(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("WeightKg")));

            Constants.currentUserActivitySensorSettings.setWeightPound(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("WeightPound")));

            Constants.currentUserActivitySensorSettings.setStrideWalkCM(asSettingsCursor.getInt
                                                                                (asSettingsCursor.getColumnIndex
                                                                                         ("StrideWalkCm")));

            Constants.currentUserActivitySensorSettings.setStrideWalkFt(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideWalkFt")));

            Constants.currentUserActivitySensorSettings.setStrideWalkInch(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideWalkInch")));

            Constants.currentUserActivitySensorSettings.setStrideRunCM(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunCm")));

            Constants.currentUserActivitySensorSettings.setStrideRunFt(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunFt")));

            Constants.currentUserActivitySensorSettings.setStrideRunInch(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("StrideRunInch")));

            Constants.currentUserActivitySensorSettings.setCreatedDate(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("CreatedDate")));

            Constants.currentUserActivitySensorSettings.setUpdatedDate(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("UpdatedDate")));

            Constants.currentUserActivitySensorSettings.setRevision(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("Revision")));

            Constants.currentUserActivitySensorSettings.setDeletedDate(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("DeletedDate")));

            Constants.currentUserActivitySensorSettings.setIsDeleted(
                    asSettingsCursor.getInt(asSettingsCursor.getColumnIndex("IsDeleted"))
                    > 0 ? true : false);

            Constants.currentUserActivitySensorSettings.setGlobalTime(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("GlobalTime")));

            Constants.currentUserActivitySensorSettings.setIsNewRecord(
                    asSettingsCursor.getInt(asSettingsCursor.getColumnIndex("IsNewRecord"))
                    > 0 ? true : false);

            Constants.currentUserActivitySensorSettings.setSource(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("Source")));

            Constants.currentUserActivitySensorSettings.setUpdatedSource(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("UpdatedSource")));

            Constants.currentUserActivitySensorSettings.setGoalUnit(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("GoalUnit")));

            Constants.currentUserActivitySensorSettings.setGoalSleep(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("GoalSleep")));

            Constants.currentUserActivitySensorSettings.setAlarmStatus
                    (asSettingsCursor.getInt(asSettingsCursor.getColumnIndex("AlarmStatus"))
                     > 0 ? true : false);

            Constants.currentUserActivitySensorSettings.setAlarmHour(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("AlarmHour")));

            Constants.currentUserActivitySensorSettings.setAlarmMinute(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("AlarmMinute")));

            Constants.currentUserActivitySensorSettings.setMacAddress(asSettingsCursor.getString(
                    asSettingsCursor.getColumnIndex("MACAddress")));

            Constants.currentUserActivitySensorSettings.setOver100PctGoal((
                    asSettingsCursor.getInt(
                            asSettingsCursor.getColumnIndex("Over100PctGoal"))
                    > 0 ? true : false));

            Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("CalorieBurnedPerStep")));

            Constants.currentUserActivitySensorSettings.setBMR(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("BMR")));

            Constants.currentUserActivitySensorSettings.setCalorieGoal(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("CalorieGoal")));

            Constants.currentUserActivitySensorSettings.setGoal(asSettingsCursor.getInt(
                    asSettingsCursor.getColumnIndex("GoalSteps")));
        }

        asSettingsCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Duration row i for a new account; CreatedDate takes the user's GlobalTime and Revision the
     * reply's top-level revision.
     */
    private ContentValues getDeviceClassSettingContentValues(int i) {

        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);

        values.put("DeviceClassId",
                   validateUser.getDeviceClassDurationSetting().get(i).getDeviceClassId());

        values.put("Duration",
                   validateUser.getDeviceClassDurationSetting().get(i).getDuration());

        values.put("StartTime",
                   validateUser.getDeviceClassDurationSetting().get(i).getStartTime());

        values.put("EndTime",
                   validateUser.getDeviceClassDurationSetting().get(i).getEndTime());

        values.put("CreatedDate", validateUser.getGlobalTime());

        values.put("UpdatedDate",
                   validateUser.getDeviceClassDurationSetting().get(i).getUpdatedDate());

        values.put("Revision", validateUser.getRevision());

        values.put("DeletedDate",
                   validateUser.getDeviceClassDurationSetting().get(i).getDeletedDate());

        values.put("GlobalTime",
                   validateUser.getDeviceClassDurationSetting().get(i).getGlobalTime());

        values.put("Source",
                   validateUser.getDeviceClassDurationSetting().get(i).getSource());

        return values;
    }

    /**
     * Glucose row for a new account; CreatedDate and GlobalTime both take the user's GlobalTime.
     */
    private ContentValues getGlucoseSettingsContentValues() {

        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);

        values.put("DisplayUnit", validateUser.getGlucoseSettings().getDisplayUnit());

        values.put("TargetStartValue_mmol",
                   validateUser.getGlucoseSettings().getTargetStartValue_mmol());

        values.put("TargetEndValue_mmol",
                   validateUser.getGlucoseSettings().getTargetEndValue_mmol());

        values.put("TargetStartValue_mgdl",
                   validateUser.getGlucoseSettings().getTargetStartValue_mgdl());

        values.put("TargetEndValue_mgdl",
                   validateUser.getGlucoseSettings().getTargetEndValue_mgdl());

        values.put("CreatedDate", validateUser.getGlobalTime());

        values.put("Revision", validateUser.getGlucoseSettings().getRevision());

        values.put("IsDeleted", validateUser.getGlucoseSettings().getIsDeleted());

        values.put("IsNewRecord", validateUser.getGlucoseSettings().getIsNewRecord());

        values.put("GlobalTime", validateUser.getGlobalTime());

        // The second IsNewRecord put replaces the server's value, so the row is always stored as
        // new.
        values.put("IsNewRecord", true);

        values.put("Source", validateUser.getGlucoseSettings().getSource());

        return values;
    }

    /**
     * Serializes the current User row to JSON through CommonDataHelper, each extra argument naming
     * a column, its type and a format such as a date in yyyy-MM-dd'T'HH:mm:ss.SSS, and queues it
     * in SynchronizationQueue. The insert's row id is returned narrowed to int, and SQLite reports
     * -1 when the insert fails.
     */
    public long manageHistory() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = database.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);

        String data = CommonDataHelper.getJSONString(this, cursor, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                                                     "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                                                     "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                                                     "DeviceId@String@");

        ContentValues contentValues = new ContentValues();

        contentValues.put("UserId", Constants.USER_ID);

        contentValues.put("TableName", "User");

        contentValues.put("RecordData", data);

        int recordId = (int) database.insert("SynchronizationQueue", null, contentValues);

        cursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return recordId;
    }

    /**
     * One history row per listed table, each with LastsyncHistoryID 0 for the current user; every
     * insert opens and closes the database separately.
     */
    private void insert_SyncRecordHistory() {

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

    private void syncHistoryTableName(String tableName) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("TableName", tableName);

        contentValues.put("LastsyncHistoryID", 0);

        contentValues.put("UserId", Constants.USER_ID);

        database.insert("SyncRecordHistory", null, contentValues);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Default sync settings for the new user: automatic sync on, interval 30, wireless allowed,
     * mobile data and roaming off.
     */
    private void insertUserSyncSettings() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("UserId", Constants.USER_ID);

        contentValues.put("IsAutoSync", true);

        contentValues.put("SyncTimeInterval", 30);

        contentValues.put("IsDeleted", 0);

        contentValues.put("Wireless", true);

        contentValues.put("MobileDataConnection", false);

        contentValues.put("Roaming", false);

        database.insert("UserSyncSettings", null, contentValues);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Requests an access token with the token stored for Constants.USER_ID; only when its status
     * is Valid does it save a changed token and the sync interval, fetch a device id with the
     * token and then expire it. An invalid status or any exception returns the empty string.
     */
    private String getDeviceIdForDevice(String finalIdentifier, String appType, String appVersion) {

        String deviceId = "";

        try {

            currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID, "");

            String accessTokenResponse = GetAccessTokenService.callWebErvice(
                    Utilities.getAccessTokenJsonData(true, currentAccessToken,
                                                                       finalIdentifier));

            Log.i(TAG, "Get Access Token Response received");

            Gson gson = new Gson();

            AccessToken accessTokenDetails = gson.fromJson(accessTokenResponse, AccessToken.class);

            // A null reply makes this throw, and the catch turns that into the empty result.
            if (accessTokenDetails.getUserStatus().equals("Valid")) {

                if (!currentAccessToken.equals(accessTokenDetails.getAccessToken())) {

                    synchronizationPreferences.edit().putString("AccessToken_" + Constants.USER_ID,
                                                                accessTokenDetails.getAccessToken()).commit();

                    currentAccessToken = accessTokenDetails.getAccessToken();
                }

                synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID,
                                                         accessTokenDetails.getSyncIntervalTime()).commit();

                String newDeviceId = GetDeviceIdService.getDeviceIdForDevice(finalIdentifier, appType, appVersion,
                                                                             currentAccessToken);

                String expiredAccessTokenResponse = ExpireAccessTokenService.callWebErvice(
                        Utilities.getAccessTokenJsonData(false, currentAccessToken,
                                                                           finalIdentifier));

                Log.i(TAG, "Expired Access Token Response : " + expiredAccessTokenResponse);

                deviceId = newDeviceId;
            }

        } catch (Exception e) {

            Log.e(TAG, "getDeviceIdForDevice()", e);

            log.error("getDeviceIdForDevice() - ", e);
        }

        return deviceId;
    }

    /**
     * Completes the deferred write after DataPrivacyActivity: request 101 inserts a new account,
     * 104 updates the existing one from the kept cursor, and both then open the main screen.
     * Result 2 returns to WelcomeScreenNew; any other result code leaves this screen open, and
     * exceptions are only printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 || requestCode == 104) {

            try {
                // 1: data privacy accepted, 2: declined
                if (resultCode == 1) {

                    // Set before the write so the insert methods stamp the acceptance and queue
                    // the User history record.
                    isGDPRAcceptedByUser = 1;
                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

                    if (requestCode == 104) {
                        insertLoginRespOfExsistingUserIntoDatabase(database, userCusrsorEU);
                    } else {
                        insertLoginRespInDatabase(database);
                    }


                    startTabbedActivity();

                } else if (resultCode == 2) {
                    Intent intent = new Intent(this, WelcomeScreenNew.class);
                    startActivity(intent);
                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the main screen flagged as coming from another activity and finishes this one.
     */
    public void startTabbedActivity() {

        Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);

        TabbedActivity.isFromOtherActivity = true;

        startActivity(intent);

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroy and finish both set IS_NEW_TASK, so it is set however this screen ends.
        Constants.IS_NEW_TASK = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recreated when missing because the later callbacks call it without a null check.
        if (settingsDataHelper == null) {
            settingsDataHelper = new SettingsDataHelper(this);
        }
    }

    /**
     * Mirrors the previous button: outside cloud mode the welcome screen opens before the default
     * back handling closes this activity.
     */
    @Override
    public void onBackPressed() {

        if (!Constants.IS_CLOUD) {

            Intent intent = new Intent(this, WelcomeScreenNew.class);

            startActivity(intent);
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();

        Constants.IS_NEW_TASK = true;
    }


    /**
     * Asks the server whether this app's sync version is accepted before any credentials are sent.
     * A match starts WebServiceTask, a mismatch shows the version message, and every other outcome
     * falls back to the local credential check.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {

            log.error("Check Synchronization Version");

        }

        // 7: version matched, 8: version not matched, 9: other error
        @Override
        protected Integer doInBackground(Void... params) {

            try {

                String response = CheckSyncVersionService.callWebErvice();

                log.error("Synchronization Version Response : " + response);

                // A reply containing the quoted key Message is treated as an error body.
                if (!response.contains("\"Message\"")) {

                    // Boolean.valueOf gives true only for the text true in any case, so every
                    // other reply without Message counts as a mismatch.
                    if (Boolean.valueOf(response)) {

                        log.error("Synchronization Version Match");

                        return 7;

                    } else if(!Boolean.valueOf(response)) {

                        log.error("Synchronization Version Not Match");

                        return 8;

                    } else {

                        log.error("Getting Other Error");

                        return 9;
                    }

                } else {

                    log.error("Response contain message : Other Error");

                    return 9;
                }

            } catch (Exception e) {
                Log.e(TAG, "CheckSyncVersion", e);

                log.error("CheckSyncVersion - ", e);

                return 9;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 8) {

                if (!isFinishing()) {

                    showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
                }

            } else if (result == 7) {

                new WebServiceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (result == 9) {

                // Errors fall back to CheckUserExistsTask although a network is up;
                // checkForLoginUser then returns ERROR for an email it does not know.
                new CheckUserExistsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Asks the server to mail a password reset for the typed email and turns the reply text into
     * one message dialog.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            showProgressDialog(LogInScreenNew.this, getResources().getString(R.string.login_dialog_desc), false);
        }

        @Override
        protected String doInBackground(String... params) {

            String response = "";

            try {

                // An IOException leaves the reply empty, which onPostExecute shows as a server
                // failure.
                response = GetSendUserForgotPasswordService.getUserForgotPasswordMail(
                        etLogInEmail.getText().toString().trim());

            } catch (IOException e) {

                e.printStackTrace();
            }

            Log.d(TAG, "ForgotPassword Response : " + response);

            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            cancelProgressDialog();

            String errorMessage = "";

            if (response.length() == 0) {

                errorMessage = getString(R.string.ServerRequest_Msg_Failed);

            } else if (response.equals(USER_DOES_NOT_EXIST)) {

                errorMessage = getString(R.string.Validations_EmailValidationMessage);

            } else if (response.equals(ERROR_IN_MAIL_SENDING)) {

                errorMessage = getString(R.string.ForgotPassword_MailSendingFailed);

            } else {

                // Any reply other than the empty text and the two known error texts counts as mail
                // sent.
                errorMessage = getString(R.string.ForgotPassword_MailSent);
            }

            if (!isFinishing()) {

                showError(errorMessage);
            }
        }
    }
}
