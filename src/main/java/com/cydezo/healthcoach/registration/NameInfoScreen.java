/*
 * Runs the name step of sign-up: it collects a first and last name and forwards them, with the
 * email, password and newsletter flag from the starting intent, to the next or previous screen.
 * When Constants.IS_CLOUD is false, Next goes straight to PersonalInfoScreen. When it is true,
 * Next validates, checks connectivity and shows a terms dialog. Its sign-up button starts
 * UpdateGuestUserTask, which reads the current user's profile and settings from the local database
 * into static Constants fields, posts them as a map to the new-user web service, and writes the
 * parsed reply back into local tables. The task also rewrites Source prefixes to the new app
 * device id, seeds sync rows and may start synchronization. callNewUserWebService must run before
 * getUserInfoMap, because it fills Constants.DOB, the names and the heights that the map reads.
 */
package com.cydezo.healthcoach.registration;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity is the click listener for its own Next and Prev buttons. The four buttons in the
 * terms dialog use anonymous listeners instead.
 */
public class NameInfoScreen extends BaseActivity implements View.OnClickListener {

    private final static String TAG = NameInfoScreen.class.getSimpleName();
    /**
     * Progress messages go through this SLF4J logger at error level. The Log calls use TAG.
     */
    private final Logger log = LoggerFactory.getLogger(NameInfoScreen.class);

    /**
     * Intent that started this screen. It carries EmailID, Password, isSubscribedForNewsLetters
     * and, when returning from a later screen, FirstName and LastName. Its extras are forwarded in
     * both directions and read again by getUserInfoMap.
     */
    private Intent userInfoIntent;
    /**
     * Set by the terms and privacy buttons just before they dismiss the dialog, so the dismiss
     * listener shows the dialog once more and then clears the flag.
     */
    private boolean isTermsOfUserClicked = false;
    private EditText etFirstName = null;
    private EditText etLastName = null;
    private Button btnNameInfoNext = null;
    private Button btnNameInfoPrev = null;
    /**
     * Created lazily by the first task run and reused by later runs, so a second sign-up attempt
     * shows the same dialog object.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Parsed server reply. doInBackground assigns it on the worker thread, and the ContentValues
     * builders read it later in that same thread.
     */
    private PostCreateNewUserDetails newUserDetails;
    private String webResponse;
    /**
     * The terms dialog. Every button listener and the dismiss listener refer to this field rather
     * than to a local variable.
     */
    private AlertDialog alertBtnDialog = null;
    private Button btnTermsConditions = null;
    private Button btnDataPrivacyPolicies = null;
    private Button btnCancel = null;
    private Button btnSignUp = null;
    /**
     * Created in onCreate and recreated in onResume if it is null. The task uses it to write
     * ASSettings.
     */
    private SettingsDataHelper settingsDataHelper = null;
    /**
     * Dialog built by showError. Its OK handler dismisses whatever this field holds at the moment
     * of the click.
     */
    private AlertDialog alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before any findViewById, and checkForDetails
        // needs both userInfoIntent and the two EditTexts assigned first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_info_screen);

        displayToolbar();
        userInfoIntent = getIntent();

        etFirstName = (EditText) findViewById(R.id.edFirstName);
        etLastName = (EditText) findViewById(R.id.edLastName);
        btnNameInfoNext = (Button) findViewById(R.id.btn_name_info_next);
        btnNameInfoPrev = (Button) findViewById(R.id.btn_name_info_prev);

        btnNameInfoNext.setOnClickListener(this);
        btnNameInfoPrev.setOnClickListener(this);

        settingsDataHelper = new SettingsDataHelper(this);
        // Refills the name fields when the user comes back to this screen from a later step.
        checkForDetails();
    }

    /**
     * Shows the toolbar with an empty title and hides its info icon and save label, which this
     * screen does not use.
     */
    private void displayToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setVisibility(View.VISIBLE);
        myToolbar.setTitle("");
        ImageView ivInfo = myToolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = myToolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

    }


    @Override
    protected void showError(String message) {
        // Builds a titled alert whose only button is a neutral OK that closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Alert_Header));
        builder.setMessage(message);
        builder.setNeutralButton(getResources().getString(R.string.Btn_Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Method: validateName
     * Function: To validate the nameInfo
     * Parent Function: onClick, openPersonalInfoScreen
     * Return type: boolean
     */

    private boolean validateName() {

        // Both fields are checked on their own, so the message names every empty field. For
        // example, with both empty, the text is the required-field message, a newline, the
        // first-name label, a newline and the last-name label. Only length is tested, so text made
        // only of spaces passes.
        boolean isValid = true;
        String strMsg = "";
        if (etFirstName.getText().toString().length() == 0) {
            strMsg = getString(R.string.GeneralInfo_Lbl_FirstName) + "\n";
            isValid = false;
        }
        if (etLastName.getText().toString().length() == 0) {
            strMsg = strMsg + getString(R.string.GeneralInfo_Lbl_LastName);
            isValid = false;
        }

        if (!isValid) {
            // A single dialog reports all missing fields at once.
            showError(getString(R.string.Validations_RequireFieldMessage) + "\n" + strMsg);
        }

        return isValid;
    }

    /**
     * Method: openPersonalInfoScreen
     * Function: To launch the PersonalInfoScreen
     * Parent Function: onClick
     * Return type: void
     */

    private void openPersonalInfoScreen() {
        // Validation runs here as well because the local path in onClick calls this method without
        // validating first.
        if (validateName()) {
            log.error("Insert Firstname and Lastname Successfully");

            log.error("Start PersonalDetail Fillup Screen");

            Intent personalInfo = new Intent(NameInfoScreen.this, PersonalInfoScreen.class);

            // The typed names go forward as extras, and the credentials are copied unchanged from
            // the incoming intent.
            personalInfo.putExtra("FirstName", etFirstName.getText().toString());
            personalInfo.putExtra("LastName", etLastName.getText().toString());
            personalInfo.putExtra("EmailID", userInfoIntent.getStringExtra("EmailID"));
            personalInfo.putExtra("Password", userInfoIntent.getStringExtra("Password"));
            personalInfo.putExtra("isSubscribedForNewsLetters", userInfoIntent.getBooleanExtra("isSubscribedForNewsLetters", false));
            // The From extra tells the next screen which class launched it.
            personalInfo.putExtra("From", NameInfoScreen.class.getName());
            startActivity(personalInfo);
            // finish is overridden below, so this also sets Constants.IS_NEW_TASK.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by id, so only Next and Prev react. Other views that use this
        // listener do nothing.
        if (v.getId() == btnNameInfoNext.getId()) {
            // Cloud mode goes through validation, the network check and the terms dialog before
            // any request is sent. Otherwise the user moves straight to the personal info screen.
            if (Constants.IS_CLOUD) {
                //validate name
                if (validateName()) {
                    // With no active connected network, the request is never started and an error
                    // is shown instead.
                    if (haveInternet()) {
                        showTermsofUseDialog();
                    } else {
                        showError(getResources().getString(R.string.Warning_NoInternet));
                    }
                }
            } else {
                openPersonalInfoScreen();
            }
        } else if (v.getId() == btnNameInfoPrev.getId()) {

            //To show the previous screen.
            Intent email = new Intent(NameInfoScreen.this, EmailInfoScreenNew.class);
            // Sends the credentials and newsletter flag back so the email screen can show them
            // again. The typed names are not sent back.
            email.putExtra("EmailID", userInfoIntent.getStringExtra("EmailID"));
            email.putExtra("Password", userInfoIntent.getStringExtra("Password"));
            email.putExtra("isSubscribedForNewsLetters", userInfoIntent.getBooleanExtra("isSubscribedForNewsLetters", false));
            // The Class extra holds the target screen's simple name.
            email.putExtra("Class", "EmailInfoScreenNew");
            startActivity(email);
            finish();
        }
    }

    /**
     * Inflates button_layout and wires its four buttons. Terms and Privacy open a browser and then
     * reopen the dialog. Cancel closes it. Sign Up closes it and starts the registration task.
     */
    private void showTermsofUseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NameInfoScreen.this);

        LayoutInflater inflater = getLayoutInflater();
        // LayoutInflater.inflate with a non-null root attaches the layout to that root and returns
        // the root. With a null root, because the activity has no such view, it returns the
        // inflated layout itself.
        View dialogView = inflater.inflate(R.layout.button_layout, (ViewGroup) findViewById(R.id.rootButton));
        btnTermsConditions = (Button) dialogView.findViewById(R.id.btnTermsConditions);
        btnDataPrivacyPolicies = (Button) dialogView.findViewById(R.id.btnDataPrivacyPolicies);
        btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnSignUp = (Button) dialogView.findViewById(R.id.btnSignUp);

        btnTermsConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before the dismiss call, because the dismiss listener reads
                // it to decide whether to reopen.
                isTermsOfUserClicked = true;
                Intent termsOfUse = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.TermsofUse_url)));
                startActivity(termsOfUse);
                // Dismissing here fires onDismiss, which shows the dialog again behind the
                // browser, so it is waiting when the user comes back.
                alertBtnDialog.dismiss();
            }
        });

        btnDataPrivacyPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTermsOfUserClicked = true;
                Intent privacyPolicies = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.Privacy_Policies_url)));
                startActivity(privacyPolicies);
                alertBtnDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is false here, so the dialog stays closed.
                alertBtnDialog.dismiss();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the task starts, and because the flag is false it
                // does not come back. THREAD_POOL_EXECUTOR lets the task run in parallel with
                // other AsyncTasks instead of waiting in the serial queue.
                alertBtnDialog.dismiss();
                new UpdateGuestUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        builder.setView(dialogView);
        // builder.show both creates and displays the dialog. The dismiss listener is attached
        // right after, before any button can be pressed.
        alertBtnDialog = builder.show();

        // Reopen the dialog after the user has viewed the terms or the privacy policy
        alertBtnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Reopens only after a terms or privacy view. The flag is cleared afterwards so a
                // later dismissal closes the dialog for good.
                if (isTermsOfUserClicked) {
                    alertBtnDialog.show();
                    isTermsOfUserClicked = false;
                }
            }
        });
    }

    @Override
    public void finish() {
        // Every finish call sets IS_NEW_TASK, including the ones from the Prev button, from
        // openPersonalInfoScreen and from the confirmation dialog.
        super.finish();
        //To recreate this activity when the user press home key.
        Constants.IS_NEW_TASK = true;
    }

    //To move to the Previous screen on press of back button
    @Override
    public void onBackPressed() {
        // The superclass runs first, and then the email screen is started with the same extras the
        // Prev button sends.
        super.onBackPressed();
        Intent email = new Intent(NameInfoScreen.this, EmailInfoScreenNew.class);
        email.putExtra("EmailID", userInfoIntent.getStringExtra("EmailID"));
        email.putExtra("Password", userInfoIntent.getStringExtra("Password"));
        email.putExtra("isSubscribedForNewsLetters", userInfoIntent.getBooleanExtra("isSubscribedForNewsLetters", false));
        email.putExtra("Class", "EmailInfoScreenNew");
        startActivity(email);
    }

    private void checkForDetails() {
        // getStringExtra returns null for a missing key, and setText(null) leaves the field empty,
        // so a first visit shows blank fields.
        if (userInfoIntent != null) {
            etFirstName.setText(userInfoIntent.getStringExtra("FirstName"));
            etLastName.setText(userInfoIntent.getStringExtra("LastName"));
        }
    }

    /**
     * onPreExecute shows a blocking progress dialog on the UI thread. doInBackground calls the
     * service and updates the database, returning 1 or 0. onPostExecute hides the progress dialog
     * and shows either the confirm-mail dialog or a failure alert.
     */
    private class UpdateGuestUserTask extends AsyncTask<Void, String, Integer> {
        final int intentValue = 1;

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(NameInfoScreen.this);
            }
            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            // Cannot be cancelled, so the user cannot act on the screen while the request and the
            // database updates run.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Receives the text sent by publishProgress in doInBackground, which switches the
            // message to the synchronization text before sync starts.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected Integer doInBackground(Void... voids) {


            String res = "";
            try {
                // An IOException is only logged and leaves res as "". Gson turns an empty string
                // into null, so the failure is caught by the response check below.
                res = callNewUserWebService();
            } catch (IOException e) {
                e.printStackTrace();

            }
            // Malformed JSON makes Gson throw, which the outer catch turns into a result of 0.
            Gson json = new Gson();
            try {
                newUserDetails = json.fromJson(res, PostCreateNewUserDetails.class);
                // This early return happens before any database write, so a failed or incomplete
                // reply leaves local data unchanged.
                if (newUserDetails == null || newUserDetails.getDeviceId() == null || newUserDetails.getFinalIdentifier() == null) {
                    return 0;
                }

                // This handle stays open until closeDatabase further down. The ContentValues
                // builders called in between open and close the database themselves.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                // Each counter stays 0 unless its update runs and reports a nonzero count. All
                // five must be nonzero for synchronization to start.
                long userUpdateSucess = 0;
                long settingsUpdateSucess = 0;
                long asSettingsUpdateSucess = 0;
                long glucoseSettingsUpdateSucess = 0;
                long devicesSettingsUpdateSucess = 0;

                // APP_DEVICE_ID must be set before appDevice is built below. The response has
                // already been checked for a device id and a final identifier.
                Constants.APP_DEVICE_ID = newUserDetails.getDeviceId();

                // Tables whose Source and UpdatedSource values, for this user, are rewritten from
                // the previous device prefix to the new one.
                String[] importantTables = {
                        "User",
                        "Settings",
                        "GlucoseSettings",
                        "ASSettings",
                        "DeviceClassDurationSettings",
                        "Measurements",
                        "ScaleMeasurements",
                        "GlucoseMeasurements",
                        "Medication",
                        "UserDevices",
                        "MeasurementMedicationRef",
                        "DeviceClientRelationship",
                        "ASMeasurementDetails",
                        "ASMeasurements",
                        "SleepMaster"};

                // Replace the previous device prefix of the Source values with the new app device id
                String appDevice = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID;
                // The rewrite runs only after the server response has been checked for a device id
                // and a final identifier.
                Cursor c = db.query("User", new String[]{"Source"}, "UserId=" + Constants.USER_ID, null, null, null, null);
                if (null != c && c.getCount() > 0) {
                    c.moveToFirst();
                    // The previous device prefix is the first 11 characters of the user's stored
                    // Source. A Source shorter than 11 characters, or a null one, throws, and the
                    // outer catch returns 0.
                    String prevDevice = c.getString(0).substring(0, 11);
                    for (int i = 0; i < importantTables.length; i++) {
                        // The LIKE pattern prevDevice followed by "%%" matches values that start
                        // with the prefix, since two % wildcards act like one. replace then swaps
                        // every occurrence of the prefix in both columns for appDevice. Rows are
                        // limited to the current user.
                        db.execSQL("Update " + importantTables[i] + " Set " + " Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where UserId = " + Constants.USER_ID + " And (Source like ? OR UpdatedSource like ?)", new Object[]{prevDevice, appDevice, prevDevice, appDevice, prevDevice + "%%", prevDevice + "%%"});
                    }
                    // DeviceClientDetails is filtered only by the prefix, not by UserId, so
                    // matching rows of every user are rewritten.
                    db.execSQL("Update DeviceClientDetails Set " + " Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where (Source like ? OR UpdatedSource like ?)", new Object[]{prevDevice, appDevice, prevDevice, appDevice, prevDevice + "%%", prevDevice + "%%"});
                    // SleepDetails has only its Source column rewritten.
                    db.execSQL("Update SleepDetails " + " Set " + " Source = replace(Source, ?, ?) where UserId = " + Constants.USER_ID + " And (Source like ?)", new Object[]{prevDevice, appDevice, prevDevice + "%%"});
                    // Queued sync payloads have every occurrence of the old prefix replaced inside
                    // RecordData, without a LIKE filter.
                    db.execSQL("Update SynchronizationQueue Set RecordData = replace(RecordData, ?, ?) where UserId = " + Constants.USER_ID, new Object[]{prevDevice, appDevice});
                    c.close();
                }

                if (newUserDetails != null && newUserDetails.getFinalIdentifier() != null) {

                    //To update data in the respective tables
                    userUpdateSucess = db.update("User", getUserCV(), "UserId=" + Constants.USER_ID, null);

                    if (newUserDetails.getSettings() != null) {
                        // getSystemSettingsCV keeps the local FirstDayOfWeek and takes the other
                        // fields from the reply.
                        settingsUpdateSucess = db.update("Settings", getSystemSettingsCV(), "UserId=" + Constants.USER_ID, null);
                    }

                    if (newUserDetails.getActivitySensorSettings() != null) {
                        // Copies the server's activity sensor values into the shared
                        // Constants.currentUserActivitySensorSettings object. The helper then
                        // writes that object, and its return value counts as this step's result.
                        ActivitySensorSettings activitySensorSetting = getCurrentActivitySensorSettings(newUserDetails.getActivitySensorSettings());
                        asSettingsUpdateSucess = settingsDataHelper.updateASSettingsForHC(activitySensorSetting);
                    }

                    if (newUserDetails.getGlucoseSettings() != null) {
                        glucoseSettingsUpdateSucess = db.update("GlucoseSettings", getGlucoseSettingsCV(), "UserId=" + Constants.USER_ID, null);
                    }

                    // Each server entry updates the local row with the same UserId and Duration.
                    // Only the last iteration's count is kept. For example, with three entries
                    // where the last matches no row, the counter ends at 0 and sync is skipped
                    // even if the first two were updated.
                    if (newUserDetails.getDeviceClassDurationSetting() != null && newUserDetails.getDeviceClassDurationSetting().size() != 0) {
                        for (int i = 0; i < newUserDetails.getDeviceClassDurationSetting().size(); i++) {
                            devicesSettingsUpdateSucess = db.update("DeviceClassDurationSettings", getDeviceSettingsCV(i), "UserId=? " + "and Duration=?", new String[]{Constants.USER_ID + "", newUserDetails.getDeviceClassDurationSetting().get(i).getDuration()});
                        }
                    }

                    // Marks this user as last active, but only if their User row exists.
                    c = db.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
                    if (null != c && c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            ContentValues cv = new ContentValues();
                            cv.put("IsLastActive", true);
                            db.update("User", cv, "UserId=" + Constants.USER_ID, null);
                        }
                    }
                    c.close();
                }

                // This runs whenever the response carried a final identifier, so other users lose
                // IsLastActive.
                db.execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID);
                // Closed before the sync-seeding helpers, which open their own handles.
                DatabaseManager.getInstance().closeDatabase();
                // Adds a SyncRecordHistory row with LastsyncHistoryID 0 for each table listed in
                // insertSyncRecordHistory.
                insertSyncRecordHistory();
                //To insert the default user sync details
                insertUserSyncSettings();

                // For example, a reply without GlucoseSettings leaves the glucose counter at 0, so
                // this block is skipped, and the task still returns 1.
                if (userUpdateSucess != 0 && settingsUpdateSucess != 0 && asSettingsUpdateSucess != 0 && glucoseSettingsUpdateSucess != 0 && devicesSettingsUpdateSucess != 0) {
                    // Closes any open TabbedActivity before synchronization begins.
                    ApplicationMgmt.closeTabbedActivity();
                    publishProgress(getResources().getString(R.string.Progress_Synchronization));
                    // Synchronization is created and started from this worker thread, with the
                    // activity as its context.
                    Synchronization syncObj = new Synchronization(NameInfoScreen.this);
                    syncObj.startSynchronization();
                }
            } catch (Exception ex) {
                // Any exception, including a ParseException from getUserCV, ends the task with 0,
                // which shows the failure alert.
                ex.printStackTrace();
                return 0;
            }
            // The task reports 1 whenever no exception escaped, even if the sync step was skipped.
            // It reports 0 on an exception or a response without a device id or final identifier.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer sucess) {

            // The progress dialog is hidden whatever the result.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // The boxed result is unboxed for the comparison, so only exactly 1 counts as success.
            if (sucess == 1) {
                showConfirmMailDialog();
            } else {
                showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
            }

        }

    }


    /**
     * Reads the current user's row to fill Constants.DOB, the heights and the gender, copies the
     * typed names into Constants, and then posts the map from getUserInfoMap. If no row is found,
     * those Constants keep their earlier values.
     */
    private String callNewUserWebService() throws IOException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Date date = null;

        Cursor c = db.query("User", null, "UserId=" + Constants.USER_ID, null, null, null, null);

        if (null != c && c.getCount() > 0) {
            if (c.moveToFirst() && !c.isAfterLast()) {

                // DOB is stored as epoch milliseconds.
                long dob = c.getLong(c.getColumnIndex("DOB"));

                Calendar cal = Calendar.getInstance();

                Date dobDate = new Date(dob);
                cal.setTime(dobDate);
                // Calendar.HOUR is the 12-hour field, so AM/PM is kept. A time of 15:30 becomes
                // 12:00 PM, not midnight. The day stays the same, and only the day is sent later.
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                date = new Date(cal.getTimeInMillis());
                SimpleDateFormat webFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                // This string is parsed back in getUserInfoMap with the same pattern, so the two
                // patterns must stay in step.
                Constants.DOB = webFormat.format(date);
                Constants.HeightCM = c.getInt(c.getColumnIndex("HeightCM"));
                Constants.HeightInch = c.getInt(c.getColumnIndex("HeightInch"));
                Constants.HeightFeet = c.getInt(c.getColumnIndex("HeightFeet"));
                Constants.Gender = c.getInt(c.getColumnIndex("Gender"));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        // Stored in Constants because getUserInfoMap reads the names from there, not from the
        // fields.
        Constants.FIRST_NAME = etFirstName.getText().toString();
        Constants.LAST_NAME = etLastName.getText().toString();

        // Returns the response body, which doInBackground parses with Gson. An IOException
        // propagates to the caller.
        webResponse = new PostCreateNewUserService().callWebErvice("https://registration.example/BHMCWebAPI/User/PostCreateNewUser/", getUserInfoMap());
        return webResponse;
    }


    /*Sending map object */
    @NonNull
    private Map<Object, Object> getUserInfoMap() {

        // The map allows null values, which KeyIdentifier uses.
        Map<Object, Object> params = new HashMap<>();
        /*User Table values*/
        Date dobDate = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        try {
            // On a ParseException the error is only printed and dobDate stays null.
            dobDate = df.parse(Constants.DOB);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
        // The cursor is moved to the first User row, which the GDPR fields below read.
        c.moveToFirst();

        SimpleDateFormat webFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Only the date part is sent. For example, "1990-05-04T12:00:00.000" becomes "1990-05-04".
        String strNewDOB = webFormat.format(dobDate);
        Date currentDateObj = new Date();
        //GlobalTime
        SimpleDateFormat gtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // The newsletter time is the current moment in UTC, without milliseconds. The first format
        // call's result is not kept, and the second one supplies strGlobalTime.
        gtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        gtFormat.format(currentDateObj);
        //GlobalTime
        String strGlobalTime = gtFormat.format(currentDateObj);

        params.put("Email", userInfoIntent.getStringExtra("EmailID"));
        params.put("Password", userInfoIntent.getStringExtra("Password"));
        // A missing extra defaults to false.
        params.put("IsReceiveNewsLetters", userInfoIntent.getBooleanExtra("isSubscribedForNewsLetters", false));
        params.put("FirstName", Constants.FIRST_NAME);
        params.put("LastName", Constants.LAST_NAME);
        params.put("Gender", Constants.Gender);
        params.put("UserLevel", "Advanced");
        params.put("DOB", strNewDOB);
        params.put("HeightCm", Constants.HeightCM);
        params.put("HeightFeet", Constants.HeightFeet);
        params.put("HeightInch", Constants.HeightInch);
        params.put("Source", Constants.APP_TYPE_AND_VERSION);
        params.put("IsCreateFromIPhone", true);
        params.put("IsAlreadyCloudUser", false);
        params.put("KeyIdentifier", null);
        /*Settings Table*/
        Map<Object, Object> systemsettingMap = getSystemSettings();
        params.put("Settings", systemsettingMap);

        /*GlucoseSettings Table*/
        Map<Object, Object> glucoseSettingMap = getGlucoseSettings();
        params.put("GlucoseSettings", glucoseSettingMap);

        /*ActivitySensorSettings Table*/
        Map<Object, Object> getASInfoSettings = getASInfoSettings();
        params.put("ActivitySensorSettings", getASInfoSettings);

        // Must come after getSystemSettings, which has just reloaded Constants.LANGUAGE from the
        // Settings table.
        params.put("culture", Constants.LANGUAGE);

        /* Below three fields only for HC */
        int isGDPRAccepted = 1;
        String getGDPRUTCFormatValue = "";
        String getGDPRAcceptedPlatform = "";

        // With a cursor, the accepted flag and platform come from the User row. Only a null cursor
        // falls back to 1 and "ANDROID". The acceptance time is the current time in both branches.
        if (c != null) {
            isGDPRAccepted = c.getInt(c.getColumnIndex("IsGDPRAccepted"));
            getGDPRUTCFormatValue = UserDataHelper.getGDPRUTCFormatValue(currentDateObj);
            getGDPRAcceptedPlatform = c.getString(c.getColumnIndex("GDPRAcceptedPlatform"));
        } else {
            getGDPRUTCFormatValue = UserDataHelper.getGDPRUTCFormatValue(currentDateObj);
            getGDPRAcceptedPlatform = "ANDROID";
        }

        //For HC
        params.put("IsGDPRAccepted", isGDPRAccepted);
        params.put("GDPRAcceptedDateTime", getGDPRUTCFormatValue);
        params.put("GDPRAcceptedPlatform", getGDPRAcceptedPlatform);
        params.put("ReceiveNewsLettersGlobalTime", strGlobalTime);
        // Always sent as 1.
        params.put("isDoubleOptInNewsletter", 1);

        return params;
    }


    /*get the current activity sensor settings of the user*/
    @NonNull
    private Map<Object, Object> getASInfoSettings() {
        // Loads the user's ASSettings row into Constants and then builds the map from Constants.
        // Without a row, the map carries whatever those Constants already held.
        Map<Object, Object> activitySensorMap = new HashMap<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c = db.query("ASSettings", null, "UserId=" + Constants.USER_ID, null, null, null, null);

        if (null != c && c.getCount() > 0 && c.moveToFirst() && !c.isAfterLast()) {
            Constants.GoalSteps = c.getInt(c.getColumnIndex("GoalSteps"));
            Constants.StrideWalkCm = c.getInt(c.getColumnIndex("StrideWalkCm"));
            Constants.StrideWalkFt = c.getInt(c.getColumnIndex("StrideWalkFt"));
            Constants.StrideWalkInch = c.getInt(c.getColumnIndex("StrideWalkInch"));
            Constants.StrideRunCm = c.getInt(c.getColumnIndex("StrideRunCm"));
            Constants.StrideRunFt = c.getInt(c.getColumnIndex("StrideRunFt"));
            Constants.StrideRunInch = c.getInt(c.getColumnIndex("StrideRunInch"));
            Constants.MACAddress = c.getString(c.getColumnIndex("MACAddress"));
            Constants.WeightKg = c.getFloat(c.getColumnIndex("WeightKg"));
            Constants.WeightPound = c.getFloat(c.getColumnIndex("WeightPound"));
            Constants.AlarmHour = c.getInt(c.getColumnIndex("AlarmHour"));
            Constants.AlarmMinute = c.getInt(c.getColumnIndex("AlarmMinute"));
            Constants.BMR = c.getInt(c.getColumnIndex("BMR"));
            Constants.CalorieBurnedPerStep = c.getFloat(c.getColumnIndex("CalorieBurnedPerStep"));
            Constants.CalorieGoal = c.getInt(c.getColumnIndex("CalorieGoal"));
            Constants.GoalSleep = c.getInt(c.getColumnIndex("GoalSleep"));
            Constants.GoalUnit = c.getInt(c.getColumnIndex("GoalUnit"));
            Constants.Source = c.getString(c.getColumnIndex("Source"));
            Constants.UDID = c.getString(c.getColumnIndex("UDID"));
            // Integer flags become booleans: any value above 0 is true.
            Constants.AlarmStatus = c.getInt(c.getColumnIndex("AlarmStatus")) > 0;
            Constants.IsDeleted = c.getInt(c.getColumnIndex("IsDeleted")) > 0;
            Constants.Over100PctGoal = c.getInt(c.getColumnIndex("Over100PctGoal")) > 0;
            Constants.GlobalTime = c.getString(c.getColumnIndex("GlobalTime"));
            Constants.CreatedDate = c.getString(c.getColumnIndex("CreatedDate"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        activitySensorMap.put("GoalSteps", Constants.GoalSteps);
        activitySensorMap.put("StrideWalkCm", Constants.StrideWalkCm);
        activitySensorMap.put("StrideWalkFt", Constants.StrideWalkFt);
        activitySensorMap.put("StrideWalkInch", Constants.StrideWalkInch);
        activitySensorMap.put("StrideRunCm", Constants.StrideRunCm);
        activitySensorMap.put("StrideRunFt", Constants.StrideRunFt);
        activitySensorMap.put("StrideRunInch", Constants.StrideRunInch);
        activitySensorMap.put("MACAddress", Constants.MACAddress);
        activitySensorMap.put("WeightKg", Constants.WeightKg);
        activitySensorMap.put("WeightPound", Constants.WeightPound);
        activitySensorMap.put("AlarmHour", Constants.AlarmHour);
        activitySensorMap.put("AlarmMinute", Constants.AlarmMinute);
        activitySensorMap.put("BMR", Constants.BMR);
        activitySensorMap.put("CalorieBurnedPerStep", Constants.CalorieBurnedPerStep);
        activitySensorMap.put("CalorieGoal", Constants.CalorieGoal);
        activitySensorMap.put("GoalSleep", Constants.GoalSleep);
        activitySensorMap.put("GoalUnit", Constants.GoalUnit);
        activitySensorMap.put("Source", Constants.Source);
        activitySensorMap.put("UDID", Constants.UDID);
        activitySensorMap.put("AlarmStatus", Constants.AlarmStatus);
        activitySensorMap.put("IsDeleted", Constants.IsDeleted);
        activitySensorMap.put("Over100PctGoal", Constants.Over100PctGoal);
        activitySensorMap.put("GlobalTime", Constants.GlobalTime);
        activitySensorMap.put("CreatedDate", Constants.CreatedDate);
        return activitySensorMap;
    }


    /*get the current glucose settings of the user*/
    @NonNull
    private Map<Object, Object> getGlucoseSettings() {
        // Uses the same pattern as getASInfoSettings: the table row goes into Constants, and the
        // map comes from Constants.
        HashMap<Object, Object> glucoseMap = new HashMap<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("GlucoseSettings", null, "UserId=" + Constants.USER_ID, null, null, null, null);

        if (null != c && c.getCount() > 0 && c.moveToFirst() && !c.isAfterLast()) {
            Constants.DisplayUnit = c.getString(c.getColumnIndex("DisplayUnit"));
            // Every slash becomes an underscore before sending, for example "mg/dL" becomes
            // "mg_dL". A null DisplayUnit would throw here.
            Constants.DisplayUnit = Constants.DisplayUnit.replaceAll("/", "_");
            Constants.TargetStartValue_mmol = c.getFloat(c.getColumnIndex("TargetStartValue_mmol"));
            Constants.TargetEndValue_mmol = c.getFloat(c.getColumnIndex("TargetEndValue_mmol"));
            Constants.TargetStartValue_mgdl = c.getFloat(c.getColumnIndex("TargetStartValue_mgdl"));
            Constants.TargetEndValue_mgdl = c.getFloat(c.getColumnIndex("TargetEndValue_mgdl"));
            Constants.GLOBAL_TIME = c.getString(c.getColumnIndex("GlobalTime"));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        glucoseMap.put("DisplayUnit", Constants.DisplayUnit);
        glucoseMap.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol);
        glucoseMap.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol);
        glucoseMap.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl);
        glucoseMap.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl);
        glucoseMap.put("GLOBAL_TIME", Constants.GLOBAL_TIME);

        return glucoseMap;
    }

    /*get the current system settings of the user*/
    @NonNull
    private Map<Object, Object> getSystemSettings() {
        // Reloads the user's Settings row into Constants and builds the map from those Constants,
        // so a missing row sends the previous values.
        HashMap<Object, Object> settingMap = new HashMap<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("Settings", null, "UserId=" + Constants.USER_ID, null, null, null, null);

        if (null != c && c.getCount() > 0 && c.moveToFirst() && !c.isAfterLast()) {
            Constants.DATE_FORMAT = c.getString(c.getColumnIndex("DateFormat"));
            Constants.TIME_FORMAT = c.getString(c.getColumnIndex("TimeFormat"));
            Constants.METRIC_FORMAT = c.getString(c.getColumnIndex("MetricFormat"));
            Constants.LANGUAGE = c.getString(c.getColumnIndex("Language"));
            Constants.FIRST_DAY_OF_WEEK = c.getInt(c.getColumnIndex("FirstDayOfWeek"));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        settingMap.put("TimeFormat", Constants.TIME_FORMAT);
        settingMap.put("DateFormat", Constants.DATE_FORMAT);
        settingMap.put("MetricFormat", Constants.METRIC_FORMAT);
        settingMap.put("Language", Constants.LANGUAGE);
        settingMap.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);

        return settingMap;

    }


    /*Build the system setting values to be stored in the database*/
    private ContentValues getSystemSettingsCV() {

        // Returns an empty ContentValues unless the reply has Settings and the local Settings row
        // exists.
        String strSystemSettingQuery = "Select * From Settings where UserId=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(strSystemSettingQuery, null);

        ContentValues systemSettingCV = new ContentValues();
        if (newUserDetails.getSettings() != null && c.getCount() != 0 && c.moveToFirst()) {
            systemSettingCV.put("UserId", Constants.USER_ID);
            systemSettingCV.put("DateFormat", newUserDetails.getSettings().getDateFormat());
            systemSettingCV.put("TimeFormat", newUserDetails.getSettings().getTimeFormat());
            systemSettingCV.put("MetricFormat", newUserDetails.getSettings().getMetricFormat());
            systemSettingCV.put("Language", newUserDetails.getSettings().getLanguage());

            // The version stored locally is "Version " followed by the installed versionName. If
            // the package lookup fails, it is left as "".
            PackageManager manager = this.getPackageManager();
            String strVersion = "";
            try {
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                strVersion = "Version " + info.versionName;
            } catch (PackageManager.NameNotFoundException e) {

            }
            systemSettingCV.put("Version", strVersion);
            // The first day of the week comes from the local value in Constants, not from the
            // reply.
            systemSettingCV.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
            systemSettingCV.put("GlobalTime", newUserDetails.getSettings().getGlobalTime());
            systemSettingCV.put("CreatedDate", newUserDetails.getSettings().getCreatedDate());
            systemSettingCV.put("UpdatedDate", newUserDetails.getSettings().getUpdatedDate());
            systemSettingCV.put("Revision", newUserDetails.getSettings().getRevision());
            systemSettingCV.put("DeletedDate", newUserDetails.getSettings().getDeletedDate());
            systemSettingCV.put("IsDeleted", newUserDetails.getSettings().getIsDeleted());
            systemSettingCV.put("IsNewRecord", newUserDetails.getSettings().getIsNewRecord());
            systemSettingCV.put("Source", newUserDetails.getSettings().getSource());

        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return systemSettingCV;

    }

    /*Build the glucose setting values to be stored in the database*/

    private ContentValues getGlucoseSettingsCV() {

        // Returns an empty ContentValues unless the reply has GlucoseSettings and the local row
        // exists.
        String strSystemGlucoseSettingQuery = "Select * From GlucoseSettings where UserId=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(strSystemGlucoseSettingQuery, null);

        ContentValues glucoseSettingCV = new ContentValues();
        if (newUserDetails.getGlucoseSettings() != null && c.getCount() != 0 && c.moveToFirst()) {
            glucoseSettingCV.put("UserId", Constants.USER_ID);
            glucoseSettingCV.put("DisplayUnit", newUserDetails.getGlucoseSettings().getDisplayUnit());
            glucoseSettingCV.put("TargetStartValue_mmol", newUserDetails.getGlucoseSettings().getTargetStartValue_mmol());
            glucoseSettingCV.put("TargetEndValue_mmol", newUserDetails.getGlucoseSettings().getTargetEndValue_mmol());
            glucoseSettingCV.put("TargetStartValue_mgdl", newUserDetails.getGlucoseSettings().getTargetStartValue_mgdl());
            glucoseSettingCV.put("TargetEndValue_mgdl", newUserDetails.getGlucoseSettings().getTargetEndValue_mgdl());
            glucoseSettingCV.put("Revision", newUserDetails.getGlucoseSettings().getRevision());
            glucoseSettingCV.put("IsDeleted", newUserDetails.getGlucoseSettings().getIsDeleted());
            // IsNewRecord is always stored as true, whatever the reply says.
            glucoseSettingCV.put("IsNewRecord", true);
            glucoseSettingCV.put("GlobalTime", newUserDetails.getGlucoseSettings().getGlobalTime());
            glucoseSettingCV.put("Source", newUserDetails.getGlucoseSettings().getSource());

        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return glucoseSettingCV;
    }

    /*Build the activity sensor setting values to be stored in the database*/
    private ContentValues getASSettingCV() {

        // Uses the same guard as the other builders: it returns an empty ContentValues unless the
        // reply has activity sensor settings and a local ASSettings row exists. The stride keys
        // here use CM in upper case.
        String strSystemSettingQuery = "Select * From ASSettings where UserId=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(strSystemSettingQuery, null);

        ContentValues activitySensorSettingCV = new ContentValues();
        if (newUserDetails.getActivitySensorSettings() != null && c.getCount() != 0 && c.moveToFirst()) {
            activitySensorSettingCV.put("UserId", Constants.USER_ID);
            activitySensorSettingCV.put("WeightPound", newUserDetails.getActivitySensorSettings().getWeightPound());
            activitySensorSettingCV.put("WeightKg", newUserDetails.getActivitySensorSettings().getWeightKg());
            activitySensorSettingCV.put("StrideWalkCM", newUserDetails.getActivitySensorSettings().getStrideWalkCM());
            activitySensorSettingCV.put("StrideWalkFt", newUserDetails.getActivitySensorSettings().getStrideWalkFt());
            activitySensorSettingCV.put("StrideWalkInch", newUserDetails.getActivitySensorSettings().getStrideWalkInch());
            activitySensorSettingCV.put("StrideRunCM", newUserDetails.getActivitySensorSettings().getStrideRunCM());
            activitySensorSettingCV.put("StrideRunFt", newUserDetails.getActivitySensorSettings().getStrideRunFt());
            activitySensorSettingCV.put("StrideRunInch", newUserDetails.getActivitySensorSettings().getStrideRunInch());
            activitySensorSettingCV.put("CreatedDate", newUserDetails.getActivitySensorSettings().getCreatedDate());
            activitySensorSettingCV.put("UpdatedDate", newUserDetails.getActivitySensorSettings().getUpdatedDate());
            activitySensorSettingCV.put("Revision", newUserDetails.getActivitySensorSettings().getRevision());
            activitySensorSettingCV.put("DeletedDate", newUserDetails.getActivitySensorSettings().getDeletedDate());
            activitySensorSettingCV.put("IsDeleted", newUserDetails.getActivitySensorSettings().getIsDeleted());
            activitySensorSettingCV.put("IsNewRecord", newUserDetails.getActivitySensorSettings().getIsNewRecord());
            activitySensorSettingCV.put("GlobalTime", newUserDetails.getActivitySensorSettings().getGlobalTime());
            activitySensorSettingCV.put("Source", newUserDetails.getActivitySensorSettings().getSource());
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return activitySensorSettingCV;

    }


    /*copy the given activity sensor settings into the current user's settings*/
    private ActivitySensorSettings getCurrentActivitySensorSettings(ActivitySensorSettings settings) {
        // Copies the fields into the shared Constants.currentUserActivitySensorSettings object
        // only when the user has an ASSettings row. The shared object is returned either way, so
        // without a row the caller gets its previous contents.
        String strSelectQuery = "Select * From ASSettings where UserId=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c = db.rawQuery(strSelectQuery, null);
        try {
            if (null != c && c.getCount() > 0 && c.moveToFirst()) {
                // The user id comes from Constants, so the object always names the current user.
                Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
                Constants.currentUserActivitySensorSettings.setGoalSteps(settings.getGoalSteps());
                Constants.currentUserActivitySensorSettings.setGoalUnit(settings.getGoalUnit());
                Constants.currentUserActivitySensorSettings.setGoalSleep(settings.getGoalSleep());
                Constants.currentUserActivitySensorSettings.setWeightKg(settings.getWeightKg());
                Constants.currentUserActivitySensorSettings.setWeightPound(settings.getWeightPound());
                Constants.currentUserActivitySensorSettings.setStrideWalkCM(settings.getStrideWalkCM());
                Constants.currentUserActivitySensorSettings.setStrideWalkFt(settings.getStrideWalkFt());
                Constants.currentUserActivitySensorSettings.setStrideWalkInch(settings.getStrideWalkInch());
                Constants.currentUserActivitySensorSettings.setStrideRunCM((settings.getStrideRunCM()));
                Constants.currentUserActivitySensorSettings.setStrideRunFt(settings.getStrideRunFt());
                Constants.currentUserActivitySensorSettings.setStrideRunInch(settings.getStrideRunInch());
                Constants.currentUserActivitySensorSettings.setCreatedDate(settings.getCreatedDate());
                Constants.currentUserActivitySensorSettings.setRevision(settings.getRevision());
                Constants.currentUserActivitySensorSettings.setDeletedDate(settings.getDeletedDate());
                Constants.currentUserActivitySensorSettings.setIsDeleted(settings.getIsDeleted());
                Constants.currentUserActivitySensorSettings.setIsNewRecord(settings.getIsNewRecord());
                Constants.currentUserActivitySensorSettings.setSource(settings.getSource());
                Constants.currentUserActivitySensorSettings.setUpdatedSource(settings.getUpdatedSource());
                Constants.currentUserActivitySensorSettings.setAlarmStatus(settings.getAlarmStatus());
                Constants.currentUserActivitySensorSettings.setAlarmHour(settings.getAlarmHour());
                Constants.currentUserActivitySensorSettings.setAlarmMinute(settings.getAlarmMinute());
                Constants.currentUserActivitySensorSettings.setMacAddress(settings.getMacAddress());
                Constants.currentUserActivitySensorSettings.setOver100PctGoal(settings.getOver100PctGoal());
                Constants.currentUserActivitySensorSettings.setActiveMode(settings.getActiveMode());
                Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(settings.getCalorieBurnedPerStep());
                Constants.currentUserActivitySensorSettings.setBMR(settings.getBMR());
            }
            // The cursor is closed inside the try. The finally block still closes the database
            // handle if copying throws.
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getCurrentActivitySensorSettings : " + e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return Constants.currentUserActivitySensorSettings;
    }


    /**
     * Method: getUserCV
     * Function: To set the values to be updated in the User table after the new user is created.
     * Parent Function: doInBackground
     * Return type: ContentValues
     */

    private ContentValues getUserCV() throws ParseException {
        // Besides building the values, this updates the current-user Constants and stores the
        // email and salt in shared preferences. Both side effects happen even if no User row
        // exists, in which case the returned values are empty.
        String strSelectQuery = "Select * From User where UserId=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c = db.rawQuery(strSelectQuery, null);

        ContentValues user = new ContentValues();
        // Set before the values are built, so IsGuestUser below is stored as false.
        Constants.IS_GUEST = false;
        Constants.APP_DEVICE_ID = newUserDetails.getDeviceId();
        Constants.FINAL_IDENTIFIER = newUserDetails.getFinalIdentifier();
        Constants.EMAIL_ID = newUserDetails.getEmail();
        Constants.encryptedPassword = newUserDetails.getEncryptedPassword();

        SharedPreferences.Editor editor = getSharedPreferences("LogInUserDetails", MODE_PRIVATE).edit();

        editor.putString("E-Mail", newUserDetails.getEmail());
        editor.putString("Salt", newUserDetails.getSalt());
        // commit writes synchronously. That is acceptable because this runs on the task's worker
        // thread.
        editor.commit();
        if (c.getCount() != 0 && c.moveToFirst()) {
            user.put("UserId", Constants.USER_ID);
            user.put("FirstName", newUserDetails.getFirstName());
            user.put("LastName", newUserDetails.getLastName());
            user.put("Gender", newUserDetails.getGender());
            user.put("HeightCM", newUserDetails.getHeightCm());
            user.put("HeightFeet", newUserDetails.getHeightFeet());
            user.put("HeightInch", newUserDetails.getHeightInch());
            user.put("EMailId", newUserDetails.getEmail());
            user.put("Password", newUserDetails.getEncryptedPassword());
            user.put("IsGuestUser", Constants.IS_GUEST);
            user.put("ShowTutorial", true);
            user.put("GlobalTime", newUserDetails.getGlobalTime());
            user.put("FinalIdentifier", newUserDetails.getFinalIdentifier());
            user.put("Source", newUserDetails.getSource());
            user.put("DeviceId", newUserDetails.getDeviceId());
            user.put("IsEmailVerified", newUserDetails.getIsEmailVerified());
            // The server's acceptance time is converted with the same UserDataHelper formatter
            // used for the request.
            user.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(newUserDetails.getGDPRAcceptedDateTime()));
            user.put("GDPRAcceptedPlatform", newUserDetails.getGDPRAcceptedPlatform());
            user.put("IsGDPRAccepted", newUserDetails.getIsGDPRAccepted());
            user.put("isDoubleOptInNewsletter", newUserDetails.getIsDoubleOptInNewsletter());
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return user;
    }

    /**
     * Builds the update for the duration entry at the given index in the reply's list. The index
     * must be within that list. Revision comes from the top level of the reply, not from the
     * entry.
     */
    private ContentValues getDeviceSettingsCV(int position) {

        ContentValues deviceCV = new ContentValues();

        deviceCV.put("UserId", Constants.USER_ID);
        deviceCV.put("DeviceClassId", newUserDetails.getDeviceClassDurationSetting().get(position).getDeviceClassId());
        deviceCV.put("Duration", newUserDetails.getDeviceClassDurationSetting().get(position).getDuration());
        deviceCV.put("StartTime", newUserDetails.getDeviceClassDurationSetting().get(position).getStartTime());
        deviceCV.put("EndTime", newUserDetails.getDeviceClassDurationSetting().get(position).getEndTime());
        deviceCV.put("CreatedDate", newUserDetails.getDeviceClassDurationSetting().get(position).getCreatedDate());
        deviceCV.put("UpdatedDate", newUserDetails.getDeviceClassDurationSetting().get(position).getUpdatedDate());
        deviceCV.put("Revision", newUserDetails.getRevision());
        deviceCV.put("DeletedDate", newUserDetails.getDeviceClassDurationSetting().get(position).getDeletedDate());
        deviceCV.put("GlobalTime", newUserDetails.getDeviceClassDurationSetting().get(position).getGlobalTime());
        deviceCV.put("Source", newUserDetails.getDeviceClassDurationSetting().get(position).getSource());

        return deviceCV;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the helper if it has been cleared, so the task always has one to use.
        if (null == settingsDataHelper) {
            settingsDataHelper = new SettingsDataHelper(NameInfoScreen.this);
        }
    }

    /**
     * Method   : haveInternet()
     * Return   : boolean
     */
    @Override
    public boolean haveInternet() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Seeds sync bookkeeping for the new account, one row per listed table. Each call opens and
     * closes the database separately.
     */
    private void insertSyncRecordHistory() {
        syncHistoryTableName("ASSettings");
        syncHistoryTableName("DeviceClassDurationSettings");
        syncHistoryTableName("GlucoseMeasurement");
        syncHistoryTableName("GlucoseSettings");
        syncHistoryTableName("MeasurementMedicationRef");
        syncHistoryTableName("Measurements");
        syncHistoryTableName(("Medication"));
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
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("TableName", tableName);
        // A history id of 0 marks the table as never synced for this user.
        values.put("LastsyncHistoryID", 0);
        values.put("UserId", Constants.USER_ID);
        db.insert("SyncRecordHistory", null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Stores the default sync preferences for the new account: auto sync on, an interval of 30,
     * Wi-Fi allowed, and mobile data and roaming off.
     */
    private void insertUserSyncSettings() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("IsAutoSync", true);
        values.put("SyncTimeInterval", 30);
        values.put("IsDeleted", 0);
        values.put("Wireless", true);
        values.put("MobileDataConnection", false);
        values.put("Roaming", false);
        db.insert("UserSyncSettings", null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    private void showConfirmMailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NameInfoScreen.this);
        builder.setTitle(getResources().getString(R.string.Alert_Header));
        builder.setMessage(R.string.data_privacy_24hours_dialog);
        // Cannot be cancelled, so the user has to press OK, and OK is the only way on to the
        // dashboard.
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finish sets IS_NEW_TASK. The activity context remains usable for the
                // startActivity call that follows.
                finish();
                // Cleared so that onClick on a later instance of this screen takes the local path.
                Constants.IS_CLOUD = false;
                Intent intent = new Intent(NameInfoScreen.this, TabbedActivity.class);
                // Set before the start so TabbedActivity sees it when it is created.
                TabbedActivity.isFromOtherActivity = true;
                startActivity(intent);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
