/*
 * Runs the first registration step, where the user enters an email address and password or chooses
 * to continue as a guest. Sign-up checks the fields locally, then asks a web service in the
 * background whether the email is taken. If it is free, the code checks the local User table; an
 * existing local user must be confirmed for deletion, and unlocked with its PIN where one is set,
 * before the name screen opens. The guest path reads the stored user and either resumes that guest
 * on the main tabbed screen or deletes it and starts a fresh profile. Everything is passed between
 * steps through static fields in Constants, which the background tasks both read and reset.
 */
package com.cydezo.healthcoach.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.UserAlreadyExistsService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.login.LogInScreen;

import de.elmetix.healthcoach.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailInfoScreen extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView; every widget reference below is looked up from it, so
     * none of them is valid before onCreateView has run.
     */
    private View emailInfoScreenFragment = null;

    private UserDataHelper userDataHelper = null;
    /**
     * Created lazily by whichever of CheckForUserTask or DeletionTask runs first, then reused, so
     * both tasks show and dismiss the same dialog instance.
     */
    private ProgressDialog progressDialog = null;

    private EditText etEmail = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;

    private TextView tvEmailAddress = null;
    private TextView tvPassword = null;
    private TextView tvConfirmPassword = null;
    private TextView tvSignUpAsGuest = null;
    private Button btnSignup = null;

    /**
     * Filled by validation() from the edit texts; CheckForUserTask sends userEmail to the server,
     * and startNameInfoScreen forwards both values to the next screen.
     */
    private String userEmail = "";
    private String userPassword = "";

    /**
     * Locale captured in onResume in hyphenated form; the PIN dialog's cancel handler restores it
     * after loginAsGuest may have switched to the stored user's language.
     */
    private String defaultLocale = "";
    /**
     * Holds the dialog most recently built by showError, so that dialog's OK button can dismiss it
     * through this field.
     */
    private AlertDialog alertDialog;

    private static final String TAG = "EmailInfoScreen";
    private LinearLayout layoutNewsLetters = null;
    private CheckBox chkNewsLetters = null;
    private TextView txtNewsLetters = null;
    /**
     * Preference file named "DevicePreference"; DeletionTask rewrites its device-class flags and
     * ordering keys when a user is deleted.
     */
    private SharedPreferences deviceClassSharedPreferences = null;
    private CommonDataHelper commonDataHelper = null;
    /**
     * Filled by DeletionTask from CommonDataHelper so each device class can be switched back on.
     */
    private ArrayList<String> deviceClassNames = null;

    /**
     * Inflates the screen and creates references to all widgets used in it
     * @param savedInstanceState
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        emailInfoScreenFragment = inflater.inflate(
                R.layout.fragment_email_info_screen, container, false);

        //Reference to all the widgets which compose this screen
        etEmail = (EditText) emailInfoScreenFragment
                .findViewById(R.id.ed_emailadd);
        etPassword = (EditText) emailInfoScreenFragment
                .findViewById(R.id.ed_password);
        etConfirmPassword = (EditText) emailInfoScreenFragment
                .findViewById(R.id.ed_confirmpwd);

        tvEmailAddress = (TextView) emailInfoScreenFragment
                .findViewById(R.id.tvEmailAddress);
        tvPassword = (TextView) emailInfoScreenFragment
                .findViewById(R.id.tvEmailPassword);
        tvConfirmPassword = (TextView) emailInfoScreenFragment
                .findViewById(R.id.tvEmailConfirmPassword);
        tvSignUpAsGuest = (TextView) emailInfoScreenFragment.findViewById(R.id.tvSignupAsGuest);

        btnSignup = (Button) emailInfoScreenFragment.findViewById(R.id.btn_sign_up);
        chkNewsLetters = (CheckBox) emailInfoScreenFragment.findViewById(R.id.chkNewsLetters);
        txtNewsLetters = (TextView) emailInfoScreenFragment.findViewById(R.id.txtNewsLetters);
        layoutNewsLetters = (LinearLayout) emailInfoScreenFragment.findViewById(R.id.layoutNewsLetters);
        //Set on click listener
        tvSignUpAsGuest.setOnClickListener(this);
        // The whole newsletter row is clickable, and onClick flips the checkbox, so tapping the
        // label text also toggles the subscription.
        layoutNewsLetters.setOnClickListener(this);
        btnSignup.setOnClickListener(this);

        userDataHelper = new UserDataHelper();
        commonDataHelper = new CommonDataHelper(getActivity());
        // Opened here so DeletionTask can later edit it from its background thread without needing
        // the activity again.
        deviceClassSharedPreferences = getActivity().getSharedPreferences("DevicePreference", Context.MODE_PRIVATE);
        //Set bundle data
        setBundleData(getArguments());
        return emailInfoScreenFragment;
    }

    /**
     * This method will set bundle data sent over intent if there is data exists
     * @param bundle
     */
    private void setBundleData(Bundle bundle) {

        // Arguments are present when a later registration step sends the user back; without them
        // the fields stay empty.
        if (null != bundle) {
            etEmail.setText(bundle.getString("EmailID", ""));
            etPassword.setText(bundle.getString("Password", ""));
            // The single stored password fills both fields, so returned values pass the confirm
            // check unchanged.
            etConfirmPassword.setText(bundle.getString("Password", ""));
            chkNewsLetters.setChecked(bundle.getBoolean("isSubscribedForNewsLetters", false));
            // An int argument "User" equal to 1 hides the guest link; any other value, or a
            // missing key read as 0, leaves it shown.
            int user = bundle.getInt("User", 0);
            if (user == 1) {
                // INVISIBLE rather than GONE keeps the link's space, so the layout does not shift.
                tvSignUpAsGuest.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * This is Default on Click implemented method
     * handles click events of screen widgets
     */
    @Override
    public void onClick(View v) {
        // The clicked view's id selects the action; ids not listed here are ignored.
        switch (v.getId()) {

            /**
             * "Sign Up" button
             * This button can be used to go to next screen
             */
            case R.id.btn_sign_up:
                // Local checks come first, so no network request or progress dialog happens while
                // a field is still invalid.
                if (validation()) {
                    if (haveInternet()) {
                        callWebServiceForCheckUserEmailExistance();
                    } else {
                        // Without an active connected network the email cannot be checked on the
                        // server, so registration stops here with a warning.
                        showError(getResources().getString(R.string.Warning_NoInternet));
                    }
                }
                break;
            /**
             * "Sign Up As Guest" button
             * This button can be used to go to next screen as guest.
             */

            case R.id.tvSignupAsGuest:
                // Set before the stored user is read so the following screens run in guest mode;
                // DeletionTask clears it and sets it again on its guest branch.
                Constants.IS_GUEST = true;
                checkGuestUser();

                break;

            case R.id.layoutNewsLetters:
                // Mirrors the current state, so each tap on the row flips the checkbox exactly
                // once.
                chkNewsLetters.setChecked(!chkNewsLetters.isChecked());
                break;

            default:
                break;
        }
    }

    /**
     * Show error dialog
     * @param message
     */
    private void showError(String message) {
        // Builds a modal message with one OK button; every validation and server error on this
        // screen goes through here.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());
        alertDialogBuilder.setTitle(R.string.Alert_Header);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismisses through the field instead of the dialog argument, so it closes
                        // the dialog that showError stored last.
                        alertDialog.dismiss();
                    }

                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns true only when an active network exists and reports itself connected; having no
     * active network counts as offline.
     */
    private boolean haveInternet() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     *Check user past records.
     */
    private void checkUser() {

        // Called after the server says the email is free; it only checks whether this device
        // already holds a local user, because registering replaces that user.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;
            cursor = database.query("User", null, null, null, null, null, null);
            // Only the first User row is read; an empty table skips the prompt and goes straight
            // to the name screen.
            if (null != cursor && cursor.moveToFirst()) {

                Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));
                final int isSafeLogin = cursor.getInt(cursor.getColumnIndex("SafeLogin"));
                final String safeLoginPIN = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
                final int isGuestUser = cursor.getInt(cursor.getColumnIndex("IsGuestUser"));
                String message = "";
                // IsGuestUser equal to 1 picks the guest-specific wording; any other value is
                // treated as a registered user.
                if (isGuestUser == 1) {
                    message = getString(R.string.Registration_GuestUserAlreadyExists);
                } else {
                    message = getString(R.string.Registration_AnotherUserAlreadyExists);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Alert_Header);
                builder.setMessage(message);
                builder.setCancelable(false)
                        .setPositiveButton(
                                R.string.btn_Yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        dialog.cancel();
                                        // The PIN is asked for only when the stored user is a
                                        // guest, has the SafeLogin flag set to 1 and has a
                                        // non-empty PIN; code 2 tells the PIN dialog to run
                                        // DeletionTask with 1 once the PIN matches.
                                        if (isGuestUser == 1 && isSafeLogin == 1 && safeLoginPIN != null && safeLoginPIN.length() > 0) {
                                            showCodeLockAlertDialog(true, 2);
                                        } else {
                                            // Argument 1 makes DeletionTask open the name screen
                                            // after deleting the stored user, which continues the
                                            // email registration.
                                            new DeletionTask()
                                                    .executeOnExecutor(
                                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                                            1);
                                        }

                                    }

                                }

                        );
                builder.setNegativeButton(
                        R.string.btn_No,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                // Declining keeps the stored user and leaves this screen as it is.
                                dialog.cancel();
                            }
                        });
                builder.create().show();

            } else {
                // No stored user means nothing has to be replaced, so registration continues with
                // the entered credentials.
                startNameInfoScreen();
            }

            if (cursor != null) {
                cursor.close();
            }



        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Each openDatabase call is paired with closeDatabase here, even when the query or the
            // dialog setup throws.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * Call web service to check whether the email is already registered
     * */
    private void callWebServiceForCheckUserEmailExistance() {

        // Runs on the thread pool, so the request never blocks the UI thread; the result comes
        // back through CheckForUserTask.onPostExecute.
        new CheckForUserTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * This method will perform validation check on widgets; if there is no validation issue
     * we can move to the next step of registration
     * @return true: means no validation issue, false: means validation issue exists
     */
    private boolean validation() {

        // Checks run in this order: empty fields, email format, then password rules; only the
        // first failing group shows a message.
        boolean isEmpty = false;

        // Stored in fields instead of locals, because the validators, the server check and the
        // next screen all read these values.
        userEmail = etEmail.getText().toString();
        userPassword = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        String errorMessage = getString(R.string.Validations_RequireFieldMessage);

        // Each empty field adds its label on a new line, so one dialog lists them all; with empty
        // email and password it shows the required-field text, then the email label, then the
        // password label.
        if (userEmail.length() == 0) {

            errorMessage = errorMessage
                    + "\n"
                    + getString(R.string.CredentialInfo_Lbl_Email);
            isEmpty = true;
        }

        if (userPassword.length() == 0) {
            errorMessage = errorMessage
                    + "\n"
                    + getString(R.string.CredentialInfo_Lbl_Password);
            isEmpty = true;
        }

        if (confirmPassword.length() == 0) {
            errorMessage = errorMessage
                    + "\n"
                    + getString(R.string.CredentialInfo_Lbl_ConfirmPassword);
            isEmpty = true;
        }

        // Format checks run only once all three fields hold text, so validateEmail and
        // validatePassword never see an empty value.
        if (isEmpty) {
            showError(errorMessage);
            return false;
        } else {

            /**
             * Email id Validation Check
             */
            if (!validateEmail()) {
                return false;
            }

            /**
             * Password Validation Check
             */
            if (!validatePassword()) {
                return false;
            }



        }
        return true;
    }

    /**
     * Email address validation
     * @return true or false respective to email address valid or not
     */
    private boolean validateEmail() {

        Pattern emailPattern = Pattern
                .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher emailMatcher = emailPattern.matcher(userEmail);

        // A failing match shows the email format message itself, so the caller only has to return
        // false.
        if (emailMatcher.matches()) {
            return emailMatcher.matches();
        } else {
            showError(getString(R.string.Validations_EmailValidationMessage));
            return false;
        }
    }

    /**
     *Password validation check
     */
    private boolean validatePassword() {

        // The text before the first "@" becomes the user name; email validation has already
        // passed, so that text is never empty.
        String mailID[] = userEmail
                .split("@");
        String userName = mailID[0];
        // Rules are tried in a fixed order, whitespace, length, user name, pattern, and only the
        // first broken rule is reported.
        if (userPassword.contains(" ")) {

            showError(getString(R.string.Validations_PasswordContainsWhiteSpace));
            return false;

        } else if (userPassword.length() < 12 || userPassword.length() > 80) {

            // Accepted lengths run from 12 to 80 characters inclusive; an 11-character password or
            // an 81-character one lands here.
            showError(getString(R.string.Validations_RequireFieldMessagePassword)
                    + "\n"
                    + getString(R.string.Validations_PasswordFormatValidationMessage_New));
            return false;

        } else if (userPassword.contains(userName)) {

            showError(getString(R.string.Validations_PasswordContainsUsername));
            return false;

        } else if (isPasswordPatternvalid()) {

        } else {

            // Reached when the password breaks the configured pattern; it shares the message of
            // the length rule.
            showError(getString(R.string.Validations_RequireFieldMessagePassword)
                    + "\n"
                    + getString(R.string.Validations_PasswordFormatValidationMessage_New));
            return false;

        }

        String confirmPassword = etConfirmPassword.getText().toString();

        // The confirmation is compared only after every format rule passes, so a mismatch is
        // reported last.
        if (!userPassword.equals(confirmPassword)) {

            showError(getString(R.string.Validations_PasswordDoesNotMatch));
            return false;

        }

        return true;

    }

    /**
     * This method will verify the password matches the configured password pattern
     * @return true or false respective to password valid or not
     */
    private boolean isPasswordPatternvalid() {
        // The pattern text comes from Constants.PASSWORD_PATTERN_HC and is compiled on each call;
        // the password is read again from the edit text, which holds the same value validation()
        // just stored.
        Pattern passWordPattern = Pattern
                .compile(Constants.PASSWORD_PATTERN_HC);
        Matcher passwordMatcher = passWordPattern.matcher(etPassword.getText()
                .toString());

        if (passwordMatcher.matches()) {
            return passwordMatcher.matches();
        } else {
            return false;
        }
    }

    /**
     *1. Check user with Guest
     */
    private void checkGuestUser() {

        // Guest entry point; it reads the first stored user, and that user's language, to decide
        // between resuming, replacing or starting a new guest profile.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;
            int isGuestUser = 0;
            int isSafeLogin = 0;
            int count = 0;
            String safeLoginPIN = null;
            String userLanguage = null;
            cursor = database.query("User", null, null, null, null, null, null);

            Log.i(TAG, "IsGuestUser : " + cursor.getCount());
            // The count stays 0 for an empty table, and that is what later sends the user straight
            // to PersonalInfoScreen.
            if (null != cursor && cursor.getCount() != 0 && cursor.moveToFirst()) {
                count = cursor.getCount();
                if (!cursor.isAfterLast()) {

                    // Sets the global user id before the Settings query, because that query and
                    // any later PIN check look up rows by this id.
                    Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));
                    isGuestUser = cursor.getInt(cursor.getColumnIndex("IsGuestUser"));
                    isSafeLogin = cursor.getInt(cursor.getColumnIndex("SafeLogin"));
                    safeLoginPIN = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // The stored language is picked up so the PIN prompt can be shown in the stored user's
            // language.
            cursor = database.query("Settings", null,
                    "UserId = ?",
                    new String[]{String.valueOf(Constants.USER_ID)}, null, null, null);
            if (null != cursor && cursor.getCount() != 0 && cursor.moveToFirst()) {

                userLanguage = cursor.getString(cursor.getColumnIndex("Language"));
            }
            // With a stored user the choice goes to loginAsGuest; without one a new guest profile
            // starts on PersonalInfoScreen and this activity finishes.
            if (count > 0) {
                loginAsGuest(isGuestUser, isSafeLogin, safeLoginPIN, userLanguage);

            } else {
                Intent intent = new Intent(getActivity(),
                        PersonalInfoScreen.class);
                startActivity(intent);
                getActivity().finish();
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     *1 Login As Guest
     * @param guestAvailable
     */
    private void loginAsGuest(final int guestAvailable, final int isSafeLogin, final String safeLoginPin, final String userLanguage) {
        // Builds the confirmation for a device that already has a user; guestAvailable is the
        // IsGuestUser value of that user.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.Alert_Header);
        // When the stored user is a registered account, No only closes the dialog, so a guest
        // cannot resume it.
        if (guestAvailable == 0) {
            builder.setMessage(R.string.Registration_AnotherUserAlreadyExists)
                    .setNegativeButton(R.string.btn_No,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

        } else {
            builder.setMessage(R.string.Registration_GuestUserAlreadyExists)
                    .setNegativeButton(R.string.btn_No,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {

                                    // For a stored guest, No means keep and resume it; with a PIN
                                    // lock the PIN must be entered first.
                                    if (guestAvailable == 1 && isSafeLogin == 1 && safeLoginPin != null && safeLoginPin.length() > 0) {
                                        if (userLanguage != null && userLanguage.length() > 0) {
                                            // The locale is switched before the PIN dialog
                                            // appears; cancelling that dialog switches back to
                                            // defaultLocale.
                                            Utilities.setLocale(userLanguage, getActivity());
                                        }
                                        showCodeLockAlertDialog(true, 1);
                                    } else {

                                        // A guest without a PIN is resumed at once: UpdateUserTask
                                        // loads its data into Constants and opens the main tabbed
                                        // screen.
                                        new UpdateUserTask()
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR);


                                    }


                                }
                            });

        }
        // Yes means discard the stored user and start over as a guest; the dialog cannot be
        // cancelled, so the user must pick a button.
        builder.setCancelable(false).setPositiveButton(R.string.btn_Yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                        // The PIN is needed only for a PIN-locked guest; code 1 with false makes a
                        // matching PIN run DeleteExistingUserTask. For a registered account,
                        // guestAvailable is 0, so it goes straight to DeletionTask with 2.
                        if (guestAvailable == 1 && isSafeLogin == 1 && safeLoginPin != null && safeLoginPin.length() > 0) {
                            showCodeLockAlertDialog(false, 1);
                        } else {
                            new DeletionTask()
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            2);
                        }
                    }
                }
        );
        builder.create().show();


    }

    /**
     * This method will show the code lock dialog and continue with the given action once the PIN matches
     * @param flag
     * @param user
     */
    private void showCodeLockAlertDialog(final boolean flag, final int user) {
        // The flag and user code choose the action after a correct PIN. Code 1 with true resumes
        // the guest, with false deletes it and opens PersonalInfoScreen; code 2 with true runs
        // DeletionTask for the name screen; code 3 deletes with true or opens LogInScreen with
        // false.
        PinDialog dialog = new PinDialog(getActivity(), new PinDialog.PinDialogListener() {

            @Override
            public void onOk(Dialog dialog, String text) {
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                try {
                    Cursor cursor = null;

                    // The PIN is read again from the database for the current USER_ID, instead of
                    // using the value loaded when the dialog was opened.
                    cursor = database.rawQuery("Select SafeLoginPIN from User where UserId=" + Constants.USER_ID, null);

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String safeLoginPinInDb = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
                        // With no stored PIN, nothing happens and the dialog stays open.
                        if (safeLoginPinInDb != null && safeLoginPinInDb.length() > 0) {

                            // Plain string comparison: only an exact match, case included,
                            // dismisses the dialog and runs the action.
                            if (safeLoginPinInDb.equals(text)) {
                                dialog.dismiss();
                                if (user == 1) {
                                    if (flag) {
                                        new UpdateUserTask()
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new DeleteExistingUserTask()
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                        user);
                                    }
                                } else if (user == 2) {
                                    // Code 2 acts only when flag is true; a false flag dismisses
                                    // the dialog without starting any task.
                                    if (flag) {
                                        new DeletionTask()
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                        1);
                                    }
                                } else if (user == 3) {
                                    if (flag) {
                                        new DeleteExistingUserTask()
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                        user);
                                    } else {
                                        Intent intent = new Intent(getActivity(), LogInScreen.class);
                                        startActivity(intent);
                                        getActivity().finish();

                                    }
                                }
                            } else {
                                // A wrong PIN only shows a toast; the dialog stays open for
                                // another attempt.
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_SHORT).show();

                            }
                        }

                    }
                    if (cursor != null) {
                        cursor.close();
                    }


                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    if (database != null && database.isOpen()) {
                        DatabaseManager.getInstance().closeDatabase();
                    }
                }
            }

            @Override
            public void onCancel(Dialog dialog) {
                // Undoes the language change made in loginAsGuest, so this screen returns to the
                // locale captured in onResume.
                if (defaultLocale != null && defaultLocale.length() > 0) {
                    Utilities.setLocale(defaultLocale, getActivity());

                }
                dialog.dismiss();


            }
        }, true, true);
        // The two true arguments are passed to PinDialog as given; what they control is decided
        // inside that class.
        dialog.show();


    }

    /**
     *Set Details for Global Variables
     */
    private void setDetails() {

        // Copies the current user's stored profile and settings into static Constants fields for
        // the main screen; it runs on UpdateUserTask's worker thread.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            Cursor cursor = database.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // DOB is stored as epoch milliseconds and read into a Calendar so the formatted
                // text can be built from it.
                long dob = cursor.getLong(cursor.getColumnIndex("DOB"));
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(dob));
                // Sets the HOUR, MINUTE, SECOND and MILLISECOND fields to zero before formatting,
                // so the formatted birth date carries no time of birth.
                c.set(Calendar.HOUR, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date dobData = new Date(c.getTimeInMillis());
                // Formatted as ISO-style text with milliseconds in the device locale; a birth date
                // on 5 March 1990 becomes text beginning "1990-03-05T".
                Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).format(dobData);
                Constants.FIRST_NAME = cursor.getString(cursor.getColumnIndex("FirstName"));
                Constants.LAST_NAME = cursor.getString(cursor.getColumnIndex("LastName"));
                Constants.Gender = cursor.getInt(cursor.getColumnIndex("Gender"));


                Constants.HeightCM = cursor.getInt(cursor.getColumnIndex("HeightCM"));
                Constants.HeightFeet = cursor.getInt(cursor.getColumnIndex("HeightFeet"));
                Constants.HeightInch = cursor.getInt(cursor.getColumnIndex("HeightInch"));
                Constants.EMAIL_ID = cursor.getString(cursor.getColumnIndex("EmailId"));
                Constants.PASSWORD = cursor.getString(cursor.getColumnIndex("Password"));
                Constants.APP_DEVICE_ID = cursor.getString(cursor.getColumnIndex("DeviceId"));
            }
            cursor.close();
            // Each table is read only when a row exists for the user; otherwise the matching
            // Constants fields keep their previous values.
            cursor = database.rawQuery("Select * from Settings where UserId=" + Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Constants.DATE_FORMAT = cursor.getString(cursor.getColumnIndex("DateFormat"));
                Constants.TIME_FORMAT = cursor.getString(cursor.getColumnIndex("TimeFormat"));
                Constants.METRIC_FORMAT = cursor.getString(cursor.getColumnIndex("MetricFormat"));
                Constants.LANGUAGE = cursor.getString(cursor.getColumnIndex("Language"));
                Constants.FIRST_DAY_OF_WEEK = cursor.getInt(cursor.getColumnIndex("FirstDayOfWeek"));

            }
            cursor.close();
            cursor = database.rawQuery("Select * from GlucoseSettings where UserId=" + Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Slashes in the unit become underscores, so "mg/dL" is stored as "mg_dL".
                Constants.DisplayUnit =
                        cursor.getString(cursor
                                .getColumnIndex("DisplayUnit"))
                                .replaceAll("/", "_");
                Constants.TargetStartValue_mmol = cursor.getInt(cursor
                        .getColumnIndex("TargetStartValue_mmol"));
                Constants.TargetStartValue_mgdl = cursor
                        .getInt(cursor
                                .getColumnIndex("TargetStartValue_mgdl"));
                Constants.TargetEndValue_mmol = cursor.getInt(cursor
                        .getColumnIndex("TargetEndValue_mmol"));
                Constants.TargetEndValue_mgdl = cursor
                        .getInt(cursor
                                .getColumnIndex("TargetEndValue_mgdl"));

            }
            cursor.close();

            // The activity sensor row fills both the separate stride and goal fields and the
            // shared currentUserActivitySensorSettings object.
            cursor = database.rawQuery("Select * from ASSettings where UserId=" + Constants.USER_ID, null);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Constants.GoalSteps = cursor.getInt(cursor
                        .getColumnIndex("GoalSteps"));
                Constants.StrideWalkFt = cursor.getInt(cursor
                        .getColumnIndex("StrideWalkFt"));
                Constants.StrideWalkCm = cursor.getInt(cursor
                        .getColumnIndex("StrideWalkCm"));
                Constants.StrideRunInch = cursor.getInt(cursor
                        .getColumnIndex("StrideRunInch"));

                Constants.StrideRunCm = cursor.getInt(cursor
                        .getColumnIndex("StrideRunCm"));
                Constants.StrideRunFt = cursor.getInt(cursor
                        .getColumnIndex("StrideRunFt"));
                Constants.StrideRunInch = cursor.getInt(cursor
                        .getColumnIndex("StrideRunInch"));

                Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
                Constants.currentUserActivitySensorSettings.setGoalSteps(cursor.getInt(cursor
                        .getColumnIndex("GoalSteps")));
                Constants.currentUserActivitySensorSettings.setWeightKg(cursor.getInt(cursor
                        .getColumnIndex("WeightKg")));

                Constants.currentUserActivitySensorSettings.setWeightPound(cursor.getInt(cursor
                        .getColumnIndex("WeightPound")));

                Constants.currentUserActivitySensorSettings.setStrideWalkCM(cursor.getInt(cursor
                        .getColumnIndex("StrideWalkCm")));
                Constants.currentUserActivitySensorSettings.setStrideWalkFt(cursor.getInt(cursor
                        .getColumnIndex("StrideWalkFt")));
                Constants.currentUserActivitySensorSettings.setStrideWalkInch(cursor.getInt(cursor
                        .getColumnIndex("StrideWalkInch")));
                Constants.currentUserActivitySensorSettings.setStrideRunCM(cursor.getInt(cursor
                        .getColumnIndex("StrideRunCm")));
                Constants.currentUserActivitySensorSettings.setStrideRunFt(cursor.getInt(cursor
                        .getColumnIndex("StrideRunFt")));
                Constants.currentUserActivitySensorSettings.setStrideRunInch(cursor.getInt(cursor
                        .getColumnIndex("StrideRunInch")));

                Constants.currentUserActivitySensorSettings.setCreatedDate(cursor.getString(cursor
                        .getColumnIndex("CreatedDate")));
                Constants.currentUserActivitySensorSettings.setUpdatedDate(cursor.getString(cursor
                        .getColumnIndex("UpdatedDate")));
                Constants.currentUserActivitySensorSettings.setRevision(cursor.getInt(cursor
                        .getColumnIndex("Revision")));
                Constants.currentUserActivitySensorSettings.setDeletedDate(cursor.getString(cursor
                        .getColumnIndex("DeletedDate")));
                // Integer flags become booleans with any value above 0 counting as true.
                Constants.currentUserActivitySensorSettings.setIsDeleted(cursor.getInt(cursor
                        .getColumnIndex("IsDeleted")) > 0 ? true : false);
                Constants.currentUserActivitySensorSettings.setGlobalTime(cursor.getString(cursor
                        .getColumnIndex("GlobalTime")));
                Constants.currentUserActivitySensorSettings.setIsNewRecord(cursor.getInt(cursor
                        .getColumnIndex("IsNewRecord")) > 0 ? true : false);
                Constants.currentUserActivitySensorSettings.setSource(cursor.getString(cursor
                        .getColumnIndex("Source")));
                Constants.currentUserActivitySensorSettings.setUpdatedSource(cursor.getString(cursor
                        .getColumnIndex("UpdatedSource")));
                Constants.currentUserActivitySensorSettings.setGoalUnit(cursor.getInt(cursor
                        .getColumnIndex("GoalUnit")));
                Constants.currentUserActivitySensorSettings.setGoalSleep(cursor.getInt(cursor
                        .getColumnIndex("GoalSleep")));
                Constants.currentUserActivitySensorSettings.setAlarmStatus(cursor.getInt(cursor
                        .getColumnIndex("AlarmStatus")) > 0 ? true : false);
                Constants.currentUserActivitySensorSettings.setAlarmHour(cursor.getInt(cursor
                        .getColumnIndex("AlarmHour")));
                Constants.currentUserActivitySensorSettings.setAlarmMinute(cursor.getInt(cursor
                        .getColumnIndex("AlarmMinute")));
                // A null or empty MAC address is stored as "", so later readers of the settings
                // object get an empty string instead of null.
                if (cursor.getString(cursor
                        .getColumnIndex("MACAddress")) != null && cursor.getString(cursor
                        .getColumnIndex("MACAddress")).length() > 0) {
                    Constants.currentUserActivitySensorSettings.setMacAddress(cursor.getString(cursor
                            .getColumnIndex("MACAddress")));

                } else {
                    Constants.currentUserActivitySensorSettings.setMacAddress("");
                }
                Constants.currentUserActivitySensorSettings.setOver100PctGoal(cursor.getInt(cursor
                        .getColumnIndex("Over100PctGoal")) > 0 ? true : false);
                Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(cursor.getInt(cursor
                        .getColumnIndex("CalorieBurnedPerStep")));
                Constants.currentUserActivitySensorSettings.setBMR(cursor.getInt(cursor
                        .getColumnIndex("BMR")));
                Constants.currentUserActivitySensorSettings.setCalorieGoal(cursor.getInt(cursor
                        .getColumnIndex("CalorieGoal")));
                // The general goal is taken from the same GoalSteps column as the step goal.
                Constants.currentUserActivitySensorSettings.setGoal(cursor.getInt(cursor
                        .getColumnIndex("GoalSteps")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     *Mark the current user as last active and all other users as inactive
     */
    private void updateUser() {
        // Marks the resumed user as the last active one and every other stored user as not last
        // active.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // The user row is updated only when it exists, so an unknown id changes
                    // nothing here.
                    values.put("IsLastActive", true);
                    database.update("User", values, "UserId="
                            + Constants.USER_ID, null);
                    Log.i("User IsLast Active", "true");
                }
            }
            // Runs even when the current user's row is missing, leaving no user marked as last
            // active in that case.
            database.execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Call On every resume to repopulate localised string message.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Converts a locale such as "de_DE" to "de-DE", the form later passed back to
        // Utilities.setLocale.
        defaultLocale = Locale.getDefault().toString().replace('_', '-');

        // Labels are set again on each resume so a locale switched while away shows up; the null
        // checks cover a resume before onCreateView.
        if (tvEmailAddress != null)
            tvEmailAddress.setText(getResources().getString(R.string.CredentialInfo_Lbl_Email));
        if (tvPassword != null)
            tvPassword.setText(getResources().getString(R.string.CredentialInfo_Lbl_Password));
        if (tvConfirmPassword != null)
            tvConfirmPassword.setText(getResources().getString(R.string.CredentialInfo_Lbl_ConfirmPassword));

        if (tvSignUpAsGuest != null)
            tvSignUpAsGuest.setText(getResources().getString(R.string.Welcome_Btn_GuestUser));

        if (btnSignup != null)
            btnSignup.setText(getResources().getString(R.string.Welcome_Btn_Registration));
        if (txtNewsLetters != null)
            txtNewsLetters.setText(getResources().getString(R.string.Registration_Chk_RecieveNewsLetters));

    }

    /**
     * This method will move user to next step ,which help to set user name and credentials info
     */
    private void startNameInfoScreen() {

        // Starts the next registration step with the validated email, password and newsletter
        // choice; this activity finishes, so Back does not return here.
        Intent nameIntent = new Intent(getActivity(), NameInfoScreen.class);
        nameIntent.putExtra("EmailID", userEmail);
        nameIntent.putExtra("Password", userPassword);
        // The same keys are read by setBundleData, so values sent back from later steps fill this
        // screen again.
        nameIntent.putExtra("isSubscribedForNewsLetters", chkNewsLetters.isChecked());
        startActivity(nameIntent);
        getActivity().finish();

    }

    /**
     * Deletes the stored user after a matching PIN and resets the user fields in Constants; unlike
     * DeletionTask it shows no progress dialog and leaves IS_GUEST unchanged.
     */
    private class DeleteExistingUserTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            userDataHelper.deleteUser(Constants.USER_ID, getActivity());
            // The reset runs on the worker thread after the delete, so no later screen finds the
            // deleted user's id or profile in Constants.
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
            Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

            // The integer passed to execute is returned unchanged, so it reaches onPostExecute as
            // the follow-up action.
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only 1 opens PersonalInfoScreen; any other value leaves the user on this screen.
            if (result == 1) {
                Intent intent = new Intent(getActivity(), PersonalInfoScreen.class);
                startActivity(intent);
                getActivity().finish();
            }

        }

    }

    /**
     * Deletes the stored user behind a progress dialog, resets every user and device field in
     * Constants, restores device-class preferences, then moves on according to the argument.
     */
    private class DeletionTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // The shared dialog is created only when CheckForUserTask has not already made one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setMessage(getResources().getString(
                    R.string.login_dialog_desc));
            progressDialog.show();
        }

        @Override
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
            // Cleared together with the user data; the guest branch in onPostExecute sets it to
            // true again.
            Constants.IS_GUEST = false;
            Constants.Gender = 0;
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

            /*Reset device status if it disabled earlier */
            deviceClassNames = commonDataHelper.getDeviceClasses();
            // Every known device class is switched back on, because a deleted user may have turned
            // some off.
            SharedPreferences.Editor editorShared = deviceClassSharedPreferences.edit();
            for (String deviceClassName : deviceClassNames) {
                editorShared.putBoolean(deviceClassName, true);
            }
            // Keys "0" to "4" map to the values 1 to 5, which writes a fixed default for the five
            // ordering entries.
            editorShared.putInt("0", 1);
            editorShared.putInt("1", 2);
            editorShared.putInt("2", 3);
            editorShared.putInt("3", 4);
            editorShared.putInt("4", 5);
            // commit writes synchronously, which is acceptable here because this runs on the
            // worker thread.
            editorShared.commit();

            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The shared dialog was shown in onPreExecute, so it is dismissed before any
            // navigation.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Code 1 continues email registration on the name screen; code 2 starts a new guest
            // profile on PersonalInfoScreen.
            if (result == 1) {
                startNameInfoScreen();
            } else if (result == 2) {
                Constants.IS_GUEST = true;
                Intent intent = new Intent(getActivity(), PersonalInfoScreen.class);
                startActivity(intent);
                getActivity().finish();
            }

        }

    }

    /**
     * Loads the stored user details and marks the user as last active, then opens the main screen
     */
    private class UpdateUserTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            // Profile values are loaded before the last-active update; both use the id set when
            // the stored user was read.
            setDetails();
            updateUser();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Opens the main tabbed screen once the data is loaded; this activity is not finished,
            // so it stays on the back stack.
            Intent intent = new Intent(getActivity(), TabbedActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Asks the server whether a user with the entered email already exists
     */
    private class CheckForUserTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
            // The dialog cannot be dismissed by the user while the server request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            UserAlreadyExistsService userAlreadyExistsService = new UserAlreadyExistsService();
            String isUserExists = null;
            try {

                // Sends the entered email to the user-exists service; any exception is logged and
                // leaves the result null.
                isUserExists = userAlreadyExistsService.callWebErvice("https://sync.service.example/BHMCWebAPI/User/GetIsUserAlreadyExists/?emailId=", userEmail);

            } catch (Exception e) {
                Log.e(TAG, "CheckForUserTask()", e);
            }
            // Null means the request failed; any other text is the server's answer.
            return isUserExists;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {

                // Only text that Boolean.valueOf reads as true, such as "true" in any case, means
                // the email is taken; "false" or any other text lets registration continue.
                if (!Boolean.valueOf(result)) {
                    // With IS_CLOUD set, the local user check is skipped and registration goes
                    // straight to the name screen.
                    if (Constants.IS_CLOUD) {
                        startNameInfoScreen();
                    } else {
                        checkUser();
                    }
                } else {
                    showError(getString(R.string.Validations_UserWithEmailExists));
                }

            } else {
                // A null result, from a failed or thrown request, gets a generic server-failure
                // message instead of an email-taken error.
                showError(getString(R.string.ServerRequest_Msg_Failed));
            }
        }
    }

}
