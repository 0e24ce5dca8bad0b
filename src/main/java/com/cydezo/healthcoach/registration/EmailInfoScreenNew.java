/*
 * Collects the e-mail address, password and newsletter choice for a registration step and checks
 * them on the device. It then runs a background request asking whether the address is already
 * registered, and only moves on to NameInfoScreen, carrying the values as extras, when the answer
 * is not "true". onCreate wires the views and prefills the e-mail and newsletter box from the
 * launching intent. A Next click runs validation, then a connectivity check, then
 * CheckForUserTask, whose onPostExecute either advances or shows an alert through showError.
 * validation stores the trimmed e-mail and the raw password in fields that the later checks, the
 * task and startNameInfoScreen read, so it must run first.
 */
package com.cydezo.healthcoach.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.UserAlreadyExistsService;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailInfoScreenNew extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EmailInfoScreenNew.class.getSimpleName();
    /**
     * Created on the first check and reused on later ones; onPostExecute relies on onPreExecute
     * having set it.
     */
    private ProgressDialog progressDialog = null;
    private EditText etEmail = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;
    private TextView tvEmailAddress = null;
    private TextView tvPassword = null;
    private TextView tvConfirmPassword = null;
    private Button btnNameInfoNext = null;
    private Button btnNameInfoPrev = null;
    /**
     * Filled by validation and read afterwards by validateEmail, validatePassword, the background
     * task and startNameInfoScreen.
     */
    private String userEmail = "";
    private String userPassword = "";
    private LinearLayout layoutNewsLetters = null;
    private CheckBox chkNewsLetters = null;
    private TextView txtNewsLetters = null;
    /**
     * Holds the dialog built by the latest showError call; the OK handler dismisses whatever this
     * field points to when it is clicked.
     */
    private AlertDialog alertDialog;
    /**
     * Starts non-null, so the Prev button's non-null branch is taken when the activity is opened
     * without extras.
     */
    private String from = EmailInfoScreenNew.class.getName();
    private Intent emailIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_email_info_screen_new);
        displayToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getString returns null when extras exist but have no "From" key, which sends
            // Prev to super.onBackPressed instead.
            from = extras.getString("From");
        }
        emailIntent = getIntent();
        etEmail = (EditText) findViewById(R.id.ed_emailadd);
        etPassword = (EditText) findViewById(R.id.ed_password);
        etConfirmPassword = (EditText) findViewById(R.id.ed_confirmpwd);
        tvEmailAddress = (TextView) findViewById(R.id.tvEmailAddress);
        tvPassword = (TextView) findViewById(R.id.tvEmailPassword);
        tvConfirmPassword = (TextView) findViewById(R.id.tvEmailConfirmPassword);

        // Next Page Button
        btnNameInfoNext = (Button) findViewById(R.id.btn_name_info_next);
        // Previous Page Button
        btnNameInfoPrev = (Button) findViewById(R.id.btn_name_info_prev);
        btnNameInfoNext.setOnClickListener(this);
        btnNameInfoPrev.setOnClickListener(this);
        // News letters checkbox and text..
        chkNewsLetters = (CheckBox) findViewById(R.id.chkNewsLetters);
        txtNewsLetters = (TextView) findViewById(R.id.txtNewsLetters);
        // Tapping the news letters layout toggles the checkbox
        layoutNewsLetters = (LinearLayout) findViewById(R.id.layoutNewsLetters);
        layoutNewsLetters.setOnClickListener(this);
        // RegistrationScreen shares this layout: its repeated e-mail, privacy box and Next stay off this step.
        for (int id : new int[] {R.id.tvConfirmEmailAddress, R.id.edConfirmEmailAdd, R.id.chkDataPrivacy, R.id.btn_email_info_next}) {
            // findViewById returns null for an id missing from the layout, so each of these four
            // ids must exist in the layout or this line throws.
            findViewById(id).setVisibility(View.GONE);
        }

        // Runs only after the views are looked up, because it writes into etEmail and
        // chkNewsLetters.
        checkForDetails();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    private void checkForDetails() {
        if (emailIntent != null) {
            etEmail.setText(emailIntent.getStringExtra("EmailID"));
            // A missing extra leaves the newsletter box unchecked.
            chkNewsLetters.setChecked(emailIntent.getBooleanExtra("isSubscribedForNewsLetters", false));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_name_info_next:
                // Order matters: validation fills userEmail and userPassword before the network
                // check and the request that sends userEmail.
                if (validation()) {
                    if (haveInternet()) {
                        this.callWebServiceForCheckUserEmailExistance();
                    } else {
                        this.showError(this.getResources().getString(R.string.Warning_NoInternet));
                    }
                }

                break;
            case R.id.btn_name_info_prev:
                if (from != null) {

                    // In cloud mode finishing returns to whatever is below in the back stack;
                    // otherwise WelcomeScreenNew is started explicitly before closing.
                    if (Constants.IS_CLOUD) {
                        finish();
                    } else {
                        Intent intent = new Intent(EmailInfoScreenNew.this, WelcomeScreenNew.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Calls the superclass directly, so this class's onBackPressed and its
                    // IS_CLOUD branch are skipped.
                    super.onBackPressed();
                }

                break;
            case R.id.layoutNewsLetters:
                chkNewsLetters.setChecked(!chkNewsLetters.isChecked());
                break;

            default:
                break;
        }
    }

    @Override
    public boolean haveInternet() {
        boolean hasInternet = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Only the local connection is checked: no active network, or one that is not connected,
        // gives false; server reachability is not tested.
        if (networkInfo == null || !networkInfo.isConnected()) {
            hasInternet = false;
        }

        return hasInternet;
    }

    @Override
    protected void showError(String errorMsg) {

        AlertDialog.Builder alertadd = new AlertDialog.Builder(EmailInfoScreenNew.this);

        alertadd.setTitle(R.string.Alert_Header);

        alertadd.setMessage(errorMsg);

        alertadd.setNeutralButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

        alertDialog = alertadd.create();

        alertDialog.show();

    }

    /**
     * Call webservice to check whether the entered email Id already belongs
     * to a registered user account.
     */

    private void callWebServiceForCheckUserEmailExistance() {
        CheckForUserTask checkForUserTask = new CheckForUserTask();
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // queue behind other AsyncTasks.
        checkForUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Validate email and password details.
     *
     * @return true if all entered details are valid
     */
    private boolean validation() {
        boolean isFail = false;
        // Get email and trim it if it has leading and trailing
        // space
        userEmail = etEmail.getText().toString().trim();

        // The password is not trimmed, so leading or trailing spaces reach the space check in
        // validatePassword.
        userPassword = etPassword.getText().toString();

        String confirmPwd = etConfirmPassword.getText().toString();

        // The message starts with the required-field header and gains one line per empty field.
        // For example, an empty e-mail and an empty confirmation give header, newline, e-mail
        // label, newline, confirm label. Format checks run only when all three fields are filled.
        String MESSAGE = this.getString(R.string.Validations_RequireFieldMessage);

        if (userEmail.length() == 0) {
            MESSAGE += "\n" + getString(R.string.CredentialInfo_Lbl_Email);
            isFail = true;
        }

        if (userPassword.length() == 0) {
            MESSAGE += "\n" + getString(R.string.CredentialInfo_Lbl_Password);
            isFail = true;
        }

        if (confirmPwd.length() == 0) {
            MESSAGE += "\n" + getString(R.string.CredentialInfo_Lbl_ConfirmPassword);
            isFail = true;
        }
        if (isFail) {
            this.showError(MESSAGE);
            return false;
        }

        if (!validateEmail()) {
            return false;
        }

        if (!validatePassword()) {
            return false;
        }

        return true;
    }

    private boolean validateEmail() {
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(userEmail);
        // Returns true on a match; otherwise it shows the e-mail alert and returns false.
        if (matcher.matches()) {
            return matcher.matches();
        } else {

            // Email validation failed
            this.showError(getString(R.string.Validations_EmailValidationMessage));
            return false;

        }
    }

    private boolean validatePassword() {

        String currentUserName = userEmail.split("@")[0];

        // Checks run in this order and the first failure shows its own alert: a space, length
        // outside 12..80 inclusive, containing the e-mail's local part (case-sensitive), failing
        // Constants.PASSWORD_PATTERN_HC, then a mismatch with the confirmation.
        if (userPassword.contains(" ")) {
            this.showError(getString(R.string.Validations_PasswordContainsWhiteSpace));
            return false;
        } else if (userPassword.length() < 12 || userPassword.length() > 80) {
            this.showError(this.getString(R.string.Validations_RequireFieldMessagePassword) + "\n"
                    + getString(R.string.Validations_PasswordFormatValidationMessage_New));
            return false;
        } else if (userPassword.contains(currentUserName)) {
            this.showError(getString(R.string.Validations_PasswordContainsUsername));
            return false;
        } else if (!isPasswordPatternvalid()) {
            this.showError(this.getString(R.string.Validations_RequireFieldMessagePassword) + "\n"
                    + getString(R.string.Validations_PasswordFormatValidationMessage_New));
            return false;
        } else if (!userPassword.equals(etConfirmPassword.getText().toString())) {
            this.showError(getString(R.string.Validations_PasswordDoesNotMatch));
            return false;
        } else {
            return true;
        }

    }

    private boolean isPasswordPatternvalid() {
        Pattern pattern = Pattern.compile(Constants.PASSWORD_PATTERN_HC);
        // Reads the field directly; this is the same text as userPassword because the password is
        // not trimmed.
        Matcher matcher = pattern.matcher(etPassword.getText().toString());
        if (matcher.matches()) {
            return matcher.matches();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The labels are set again from string resources on every resume; each is null-checked
        // before use.
        if (tvEmailAddress != null) {
            tvEmailAddress.setText(getResources().getString(R.string.CredentialInfo_Lbl_Email));
        }
        if (tvPassword != null) {
            tvPassword.setText(getResources().getString(R.string.CredentialInfo_Lbl_Password));
        }
        if (tvConfirmPassword != null) {
            tvConfirmPassword.setText(getResources().getString(R.string.CredentialInfo_Lbl_ConfirmPassword));
        }
        if (txtNewsLetters != null) {
            txtNewsLetters.setText(getResources().getString(R.string.Registration_Chk_RecieveNewsLetters));
        }
    }

    // Next Screen
    private void startNameInfoScreen() {

        Intent nInfoScreen = new Intent(EmailInfoScreenNew.this, NameInfoScreen.class);
        // "EmailID" and "isSubscribedForNewsLetters" are the same keys checkForDetails reads, so
        // an intent carrying them back prefills this screen.
        nInfoScreen.putExtra("EmailID", userEmail);
        nInfoScreen.putExtra("Password", userPassword);
        nInfoScreen.putExtra("isSubscribedForNewsLetters", chkNewsLetters.isChecked());

        startActivity(nInfoScreen);
        // Goes through the overridden finish, which sets Constants.IS_NEW_TASK.
        finish();
    }

    private class CheckForUserTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(EmailInfoScreenNew.this);
            }

            progressDialog.setMessage(getString(R.string.login_dialog_desc));
            // Not cancelable, so the user cannot dismiss it while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            UserAlreadyExistsService userService = new UserAlreadyExistsService();
            String jsonResult = null;
            try {

                // Any exception is logged and leaves jsonResult null, which onPostExecute reports
                // as a failed server request.
                jsonResult = userService.callWebErvice(
                        "https://sync.healthcoach.example/BHMCWebAPI/User/GetIsUserAlreadyExists/?emailId=", userEmail);
            } catch (Exception e) {
                Log.e(TAG, "CheckForUserTask()", e);
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(String isUserExist) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (isUserExist != null) {
                // Boolean.valueOf is true only for "true", ignoring case. Any other non-null
                // reply, such as "false", counts as a free address and moves on to NameInfoScreen.
                if (!(Boolean.valueOf(isUserExist))) {
                    startNameInfoScreen();
                } else {
                    showError(getString(R.string.Validations_UserWithEmailExists));
                }
            } else {
                showError(getString(R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cloud mode just closes; otherwise WelcomeScreenNew is started first. In both cases
        // super.onBackPressed runs afterwards.
        if (Constants.IS_CLOUD) {
            finish();
        } else {
            Intent intent = new Intent(this, WelcomeScreenNew.class);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish, so every path that closes this screen through finish marks
        // IS_NEW_TASK.
        Constants.IS_NEW_TASK = true;
    }

}
