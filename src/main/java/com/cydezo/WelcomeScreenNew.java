/*
 * Runs the entry screen where the person registers, logs in or continues as a guest, and picks the
 * next step from the first stored User row. Each button records its label in clickedOn and reads
 * that row to see whether a local account, guest or not, already exists. If one exists, a Yes/No
 * dialog asks whether to replace it, and a PIN check against SafeLoginPIN guards a protected
 * guest. Replacing runs DeletionTask or DeleteExistingUserTask in the background, which delete the
 * user and reset the shared static session fields from Constants. Keeping a guest runs
 * UpdateUserTask, which loads the account into those fields, while onResume keeps LANGUAGE and
 * SystemLanguage in step with the device locale.
 */
package com.cydezo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.healthcoach.apptour.AppTourGuestUserRegistration;
import com.cydezo.healthcoach.apptour.AppTourIntroductionScreen;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.login.LogInScreenNew;

import de.elmetix.healthcoach.DataPrivacyActivity;
import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static com.obbetia.connect.healthmanager.core.util.Constants.*;

/**
 * Implements View.OnClickListener itself, so one onClick switch serves all three buttons; the
 * dialogs and tasks below call back into its private helpers and share its fields.
 */
public class WelcomeScreenNew extends AppCompatActivity implements View.OnClickListener {

    private Button btn_signup = null, btn_login = null, btn_guest_user = null;
    /**
     * Launch intent, kept so onResume can read its "From" extra each time the screen comes back.
     */
    private Intent mIntent = null;
    /**
     * Created in onCreate so changeDeviceLocale and DeletionTask can use it; changeDeviceLocale
     * also creates it itself if it is still null.
     */
    private CommonDataHelper commonDataHelper = null;
    private static final String TAG = "WelcomeScreenNew";
    /**
     * Created lazily by DeletionTask and reused on later runs; only that task shows and dismisses
     * it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Filled by DeletionTask with the device class names whose DevicePreference flags it sets back
     * to true.
     */
    private ArrayList<String> deviceClassNames = null;
    /**
     * Read by the PIN dialog's cancel handler, which applies it as the locale only when it is
     * non-empty.
     */
    private String defaultLocale = "";
    /**
     * DevicePreference holds per-device-class flags and the numbered entries that DeletionTask
     * resets; Synchronization holds keys suffixed with a user id.
     */
    private SharedPreferences deviceClassSharedPreferences = null, synchronizationPreferences = null;
    /**
     * Used by both deletion tasks to remove the current user's data.
     */
    private UserDataHelper userDataHelper = null;

    /**
     * Label of the last pressed button, captured at click time; checkGuestUser and DeletionTask
     * compare it with the buttons' current labels to choose the next screen, and it stays null
     * until a button is pressed.
     */
    private String clickedOn = null;


    /**
     * Value of the "From" extra that makes onResume apply LANGUAGE in cloud mode; any other value,
     * including the default 0 when the extra is missing, skips that step.
     */
    public static final int FROM_SPLASH_SCREEN = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen_new);


        // Seeds the shared LANGUAGE from SystemLanguage only when nothing has set it yet, so a
        // language chosen earlier in the process is kept.
        if (TextUtils.isEmpty(LANGUAGE)) {
            LANGUAGE = Constants.SystemLanguage;
            Utilities.setLocale(LANGUAGE, this);

        }

       displayToolbar();

        commonDataHelper = new CommonDataHelper(this);

        btn_signup = (Button) findViewById(R.id.btn_sign_up);
        btn_login = (Button) findViewById(R.id.btn_log_in);
        btn_guest_user = (Button) findViewById(R.id.btn_guest_user);

        btn_signup.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        // The sign-up button starts in its selected state.
        btn_signup.setSelected(true);
        btn_guest_user.setOnClickListener(this);

        // Both preference files are opened here because the deletion tasks read them and can start
        // right after a click.
        deviceClassSharedPreferences = getSharedPreferences("DevicePreference", MODE_PRIVATE);
        synchronizationPreferences = getSharedPreferences("Synchronization", MODE_PRIVATE);

        userDataHelper = new UserDataHelper();

        mIntent = getIntent();

        getDefaultLocale();

    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save label, so only
     * the bare bar appears on this screen.
     */
    private void displayToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Records the pressed label and sets IS_GUEST before branching, because later steps read both.
     * Guest and log-in go straight to the local database checks. Sign-up first needs an active
     * network; without one it shows an error dialog and does nothing else.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_guest_user:
                clickedOn = btn_guest_user.getText().toString();
                IS_GUEST = true;
                checkGuestUser();
                break;
            case R.id.btn_log_in:
                clickedOn = btn_login.getText().toString();
                IS_GUEST = false;
                checkLoginUser();
                break;

            case R.id.btn_sign_up:
                clickedOn = btn_signup.getText().toString();

                if (haveInternet()) {
                    checkUser();
                } else {
                    String errorMsg = getResources().getString(R.string.Warning_NoInternet);
                    showError(errorMsg);
                }
                break;
        }
    }

    /**
     * Picks the log-in path from the first User row. No row, or a non-guest row, goes straight to
     * the log-in screen. A guest row asks whether to replace the guest. Yes opens the PIN dialog
     * with action 3 when SafeLogin is 1 and a PIN is stored; otherwise it runs
     * DeleteExistingUserTask with 3, which ends on the log-in screen. No only closes the dialog.
     */
    private void checkLoginUser() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor userCursor = database.query("User", null, null, null, null, null, null);
            Log.i(TAG, userCursor.getCount() + "");
            if (userCursor.getCount() > 0 && userCursor.moveToFirst()) {
                // Set here so the PIN dialog and the delete tasks act on this same row.
                USER_ID = userCursor.getInt(userCursor.getColumnIndex("UserId"));

                // Copied into finals because the dialog listener runs later, after the cursor has
                // been closed.
                final int isSafeLogin = userCursor.getInt(userCursor.getColumnIndex("SafeLogin"));
                final String safeLoginPIN = userCursor.getString(userCursor.getColumnIndex("SafeLoginPIN"));
                final int isGuestUser = userCursor.getInt(userCursor.getColumnIndex("IsGuestUser"));

                if (userCursor.getInt(userCursor.getColumnIndex("IsGuestUser")) == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeScreenNew.this);
                    builder.setTitle(R.string.Alert_Header);
                    builder.setMessage(R.string.Registration_GuestUserAlreadyExists).setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (isGuestUser == 1 && isSafeLogin == 1 && safeLoginPIN != null && safeLoginPIN.length() > 0) {
                                showCodeLockAlertDialog(true, 3);
                            } else {
                                new DeleteExistingUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                else if (isGuestUser == 1 && isSafeLogin == 1 && safeLoginPIN != null && safeLoginPIN.length() > 0){
                    showCodeLockAlertDialog(false, 3);
                }

                else {
                    startLogInScreenNew();
                }

            } else {
                startLogInScreenNew();
            }
            // The dialog listeners use the copied values, so closing the cursor here does not
            // affect them.
            if (userCursor != null) {
                userCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Gives the handle opened at the start back through DatabaseManager, even when a query
            // threw.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Handles the guest button. It reads the first User row, counts the rows and looks up that
     * user's Settings language. Any stored account leads to loginAsGuest. An empty table starts a
     * new guest: the personal info screen when the pref flag
     * IS_APP_TOUR_GUEST_USER_INTRODUCTION_SHOWN is true, otherwise the guest app tour.
     */
    private void checkGuestUser() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String language = null;
        int IsGuestUser = 0, SafeLogin = 0, count = 0;
        String safeLoginPIN = null;
        try {

            Cursor userCursor = database.query("User", null, null, null, null, null, null);
            Log.i(TAG, "IsGuestUser : " + userCursor.getCount());


            if (userCursor != null && userCursor.getCount() != 0) {
                if (userCursor.moveToFirst()) {
                    count = userCursor.getCount();
                    // The break always ends the loop after the first row, so only that row's
                    // values are used.
                    while (!userCursor.isAfterLast()) {
                        USER_ID = userCursor.getInt(userCursor.getColumnIndex("UserId"));

                        IsGuestUser = userCursor.getInt(userCursor.getColumnIndex("IsGuestUser"));
                        SafeLogin = userCursor.getInt(userCursor.getColumnIndex("SafeLogin"));
                        safeLoginPIN = userCursor.getString(userCursor.getColumnIndex("SafeLoginPIN"));

                        break;

                    }
                }
            }
            if (userCursor != null) {
                userCursor.close();
            }

            // Looked up for USER_ID as it stands after the read above; language stays null when no
            // Settings row matches.
            Cursor languageCursor = database.query("Settings", null, "UserId = ?", new String[]{String.valueOf(USER_ID)}, null, null, null);
            if (languageCursor != null && languageCursor.getCount() != 0) {
                if (languageCursor.moveToFirst()) {
                    language = languageCursor.getString(languageCursor.getColumnIndex("Language"));

                }

            }
            // count is the number of User rows, so any stored account, guest or not, reaches the
            // replace-or-continue dialog.
            if (count > 0) {
                loginAsGuest(IsGuestUser, SafeLogin, safeLoginPIN, language);
            } else {

                // Only the guest button calls this method, so the first branch is the one taken
                // from onClick; the log-in branch opens the data privacy screen marked
                // ContWithoutGuest.
                if (clickedOn.equals(btn_guest_user.getText().toString())) {
                    if (getSharedPreferences("pref", MODE_PRIVATE).getBoolean("IS_APP_TOUR_GUEST_USER_INTRODUCTION_SHOWN", false)) {
                        startPersonalInfoScreen();
                    } else {
                        startAppTourGuestUserRegistration();
                    }
                } else if (clickedOn.equals(btn_login.getText().toString())) {
                    Intent intent = new Intent(this, DataPrivacyActivity.class);
                    intent.putExtra("isComingFrom", "ContWithoutGuest");
                    startActivity(intent);
                    finish();

                }
            }
            if (languageCursor != null) languageCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Shows the dialog for an existing account after the guest button. Yes always replaces it. A
     * PIN-protected guest goes through the PIN dialog with action 1 and then
     * DeleteExistingUserTask; anyone else goes through DeletionTask with 2, which opens the
     * personal info screen because clickedOn holds the guest label. No closes the dialog for a
     * non-guest, but for a guest it continues as that guest through UpdateUserTask, behind the PIN
     * dialog when a PIN is set.
     */
    private void loginAsGuest(final int isGuestUser, final int isSafeLogin, final String safeLoginPIN, final String userLanguage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alert_Header);
        if (isGuestUser == 0) {
            builder.setMessage(R.string.Registration_AnotherUserAlreadyExists)
                    .setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            builder.setMessage(R.string.Registration_GuestUserAlreadyExists)
                    .setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (isGuestUser == 1 && isSafeLogin == 1 && safeLoginPIN != null && safeLoginPIN.length() > 0) {
                                // Switches to the stored user's language before the PIN dialog
                                // appears; this is skipped when no Settings language was found.
                                if (userLanguage != null && userLanguage.length() > 0) {
                                    Utilities.setLocale(userLanguage, WelcomeScreenNew.this);
                                }
                                showCodeLockAlertDialog(true, 1);
                            } else {
                                new UpdateUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
        }
        builder.setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (isGuestUser == 1 && isSafeLogin == 1 && safeLoginPIN != null && safeLoginPIN.length() > 0) {
                    showCodeLockAlertDialog(false, 1);
                } else {
                    new DeletionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * In cloud mode it acts only after a launch from the splash screen: it fills an empty LANGUAGE
     * from the system locale and then applies it. Otherwise it compares the app's current locale
     * with the system one, lets changeDeviceLocale switch when they differ, and stores the result
     * in both LANGUAGE and SystemLanguage.
     */
    @Override protected void onResume() {
        super.onResume();
        if (IS_CLOUD) {
            if (mIntent.getIntExtra("From", 0) == FROM_SPLASH_SCREEN) {
                if(TextUtils.isEmpty(Constants.LANGUAGE)){
                    Constants.LANGUAGE = getDefaultLocale();
                }
                Utilities.setLocale(Constants.LANGUAGE, this);
            }
        } else {
            // Locale.toString joins its parts with an underscore, so "de_DE" becomes "de-DE", the
            // same tag form getDefaultLocale builds.
            String locale = getResources().getConfiguration().locale.toString().replace("_", "-");
            String systemLocale = getDefaultLocale();
            changeDeviceLocale(locale, systemLocale);
            // After a mismatch, SystemLanguage holds the tag that changeDeviceLocale picked.
            // Example: with app "de-DE" and an unsupported system "fr-FR", SystemLanguage and then
            // LANGUAGE become "en-GB". If both are "de-DE", nothing switches and LANGUAGE stays
            // "de-DE".
            if (!systemLocale.equalsIgnoreCase(locale)) {
                locale = SystemLanguage;
            }
            LANGUAGE = locale;
            SystemLanguage = locale;
        }


    }

    /**
     * Builds a language-country tag from the system resources rather than this activity's
     * configuration. Locale("en", "GB") gives "en-GB", a locale with no country gives "en-", and
     * any exception returns the empty string.
     */
    private String getDefaultLocale() {
        String locale = "";
        try {
            Resources res = Resources.getSystem();
            Locale currentLocale = res.getConfiguration().locale;
            locale = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locale;
    }

    /**
     * Acts only when the system tag differs from the app's, ignoring case. The system tag is kept
     * if CommonDataHelper reports it supported or if it is "hr-HR". The chosen tag becomes
     * SystemLanguage and the app locale, and then the button labels are reloaded.
     */
    private void changeDeviceLocale(String deviceLanguage, String locale) {
        if (!locale.equalsIgnoreCase(deviceLanguage)) {
            if (commonDataHelper == null) {
                commonDataHelper = new CommonDataHelper(this);
            }
            // Unsupported locales fall back to English
            if (!commonDataHelper.checkDeviceLocaleSupported(locale) && !locale.equalsIgnoreCase("hr-HR")) {
                locale = "en-GB";
            }
            Log.d(TAG, "Device Locale: " + locale);
            SystemLanguage = locale;
            Utilities.setLocale(locale, this);

            // Reloads the labels from resources in the new locale; the null checks allow a call
            // before the views are bound.
            if (btn_signup != null) {
                btn_signup.setText(getString(R.string.Welcome_Btn_Registration));
            }
            if (btn_login != null) btn_login.setText(getString(R.string.Welcome_Btn_Login));
            if (btn_guest_user != null) {
                btn_guest_user.setText(getString(R.string.Welcome_Btn_GuestUser));
            }
        }
    }

    /**
     * Asks for the PIN, then runs the step chosen by action and isCancellationRequired. Action 1
     * either continues as the guest (true) or deletes it and starts a new guest (false). Action 2
     * runs DeletionTask only when true. Action 3 either deletes and goes to log-in (true) or goes
     * to log-in directly (false).
     */
    private void showCodeLockAlertDialog(final boolean isCancellationRequired, final int action) {
        PinDialog dialog = new PinDialog(this, new PinDialog.PinDialogListener() {
            @Override public void onOk(Dialog mDialog, String pin) {
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                String safeLoginPIN = null;
                try {
                    // The PIN is read again for the current USER_ID when it is confirmed, not
                    // taken from the caller's copy.
                    Cursor cursor = database.rawQuery("Select SafeLoginPIN from User where UserId=" + USER_ID, null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        safeLoginPIN = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
                        // With a null or empty stored PIN nothing happens and the dialog stays
                        // open; a wrong PIN shows a toast and also leaves it open for another try.
                        if (safeLoginPIN != null && safeLoginPIN.length() > 0) {
                            if (safeLoginPIN.equals(pin)) {
                                mDialog.dismiss();
                                if (action == 1) {
                                    if (isCancellationRequired) {
                                        new UpdateUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new DeleteExistingUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
                                    }
                                } else if (action == 2) {
                                    if (isCancellationRequired) {
                                        new DeletionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
                                    }
                                } else if(action == 3){
                                    if (isCancellationRequired) {
                                        new DeleteExistingUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
                                    } else {
                                        startLogInScreenNew();
                                    }
                                }

                            } else {
                                Toast.makeText(WelcomeScreenNew.this, getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (database != null && database.isOpen()) {
                        DatabaseManager.getInstance().closeDatabase();
                    }
                }
            }

            // Applies defaultLocale when it is non-empty, then closes the dialog without running
            // any of the actions.
            @Override public void onCancel(Dialog dialog) {
                if (defaultLocale != null && defaultLocale.length() > 0) {
                    Utilities.setLocale(defaultLocale, WelcomeScreenNew.this);
                }
                dialog.dismiss();
            }
        }, true, true);
        dialog.show();
    }

    /**
     * Request 103 is the data privacy screen that UpdateUserTask opens for a guest without GDPR
     * acceptance. On result code 1 the acceptance is saved, the updated User row is queued for
     * synchronization and the main tabs open; any other result leaves this screen in place.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 103 && resultCode == 1) {
            updateUserDataInDatabase();
            manageHistory();
            openTabbedActivity();
        }
    }

    /**
     * Records the current user's GDPR acceptance and stamps the update. Returns the number of rows
     * updated, which is 0 when no User row matches USER_ID.
     */
    public long updateUserDataInDatabase() {
        ContentValues contentValues = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        long result = 0;
        // Both dates are the current time; date feeds the GDPR and UTC GlobalTime values, and
        // updateDate feeds the numeric UpdatedDate.
        Date date = new Date(System.currentTimeMillis());
        Date updateDate = new Date();
        Cursor cursor = database.rawQuery("Select * From User where UserId=" + USER_ID, null);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long updatedOn = updateDate.getTime();


        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                String app_source = "";
                // UpdatedSource is this app's type, version and device id, followed by the stored
                // Source from its first "USE" onward; a stored "abcUSE12" keeps "USE12". The
                // stored Source must contain "USE", because indexOf returns -1 otherwise and
                // substring then throws.
                app_source = Constants.APP_TYPE_AND_VERSION + APP_DEVICE_ID;
                String user_source = cursor.getString(cursor.getColumnIndex("Source"));
                user_source = user_source.substring(user_source.indexOf("USE"), user_source.length());
                String source = app_source + user_source;

                // Epoch milliseconds are turned into a double through their decimal string, so
                // 1234 becomes 1234.0; the shared UPDATE_DATE is updated as well.
                UPDATE_DATE = Double.parseDouble(String.valueOf(updatedOn));

                contentValues = new ContentValues();

                contentValues.put("UserId", USER_ID);
                contentValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(date));
                contentValues.put("GDPRAcceptedPlatform", "ANDROID");
                contentValues.put("IsGDPRAccepted", 1);

                // Formatted in UTC with millisecond precision because of the time zone set above.
                contentValues.put("GlobalTime", dateFormat.format(date));
                contentValues.put("UpdatedDate", UPDATE_DATE);
                contentValues.put("UpdatedSource", source);
                result = database.update("User", contentValues, "UserId=" + USER_ID, null);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Queues a snapshot of the current User row for synchronization. CommonDataHelper converts the
     * row to a JSON string, which is inserted into SynchronizationQueue with the user id and table
     * name. Returns the new row id, which is -1 if the insert fails.
     */
    public long manageHistory() {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues contentValues = null;
        String tableName = "User";
        Cursor cursor = database.rawQuery("Select * from " + tableName + " Where UserId=" + USER_ID, null);

        String recordData = CommonDataHelper.getJSONString(this, cursor, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "DeviceId@String@");

        contentValues = new ContentValues();
        contentValues.put("UserId", USER_ID);
        contentValues.put("TableName", tableName);
        contentValues.put("RecordData", recordData);

        id = (int) database.insert("SynchronizationQueue", null, contentValues);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Calling finish here also sets IS_NEW_TASK, through the override at the end of the class.
     */
    private void openTabbedActivity() {
        Intent tabbedIntent = new Intent(this, TabbedActivity.class);
        startActivity(tabbedIntent);
        finish();
    }

    /**
     * Loads the current user's profile and settings into the shared static fields that other
     * screens read. It reads the User row, then Settings, GlucoseSettings and ASSettings, each
     * only when a row exists for USER_ID; with no matching row, those fields keep their previous
     * values.
     */
    private void setDetails() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from User where UserId=" + USER_ID, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();


                // DOB is stored as epoch milliseconds and formatted in the device's default time
                // zone, unlike the UTC GlobalTime written in updateUserDataInDatabase.
                long dobTime = cursor.getLong(cursor.getColumnIndex("DOB"));

                Calendar dob = Calendar.getInstance();
                Date dateTime = new Date(dobTime);
                dob.setTime(dateTime);
                dob.set(Calendar.HOUR, 0);
                dob.set(Calendar.MINUTE, 0);
                dob.set(Calendar.SECOND, 0);
                dob.set(Calendar.MILLISECOND, 0);

                Date d = new Date(dob.getTimeInMillis());

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                DOB = dateFormat.format(d);
                FIRST_NAME = cursor.getString(cursor.getColumnIndex("FirstName"));
                LAST_NAME = cursor.getString(cursor.getColumnIndex("LastName"));
                Gender = cursor.getInt(cursor.getColumnIndex("Gender"));
                HeightCM = cursor.getInt(cursor.getColumnIndex("HeightCM"));
                HeightFeet = cursor.getInt(cursor.getColumnIndex("HeightFeet"));
                HeightInch = cursor.getInt(cursor.getColumnIndex("HeightInch"));
                EMAIL_ID = cursor.getString(cursor.getColumnIndex("EmailId"));
                PASSWORD = cursor.getString(cursor.getColumnIndex("Password"));
                APP_DEVICE_ID = cursor.getString(cursor.getColumnIndex("DeviceId"));
            }
            cursor.close();

            Cursor settingsCursor = database.rawQuery("Select * from Settings where UserId=" + USER_ID, null);
            if (settingsCursor != null && settingsCursor.getCount() > 0) {
                settingsCursor.moveToFirst();
                DATE_FORMAT = settingsCursor.getString(settingsCursor.getColumnIndex("DateFormat"));
                TIME_FORMAT = settingsCursor.getString(settingsCursor.getColumnIndex("TimeFormat"));
                METRIC_FORMAT = settingsCursor.getString(settingsCursor.getColumnIndex("MetricFormat"));
                // Overwrites LANGUAGE with the stored setting, so a guest who is continued gets
                // their saved language.
                LANGUAGE = settingsCursor.getString(settingsCursor.getColumnIndex("Language"));
                FIRST_DAY_OF_WEEK = settingsCursor.getInt(settingsCursor.getColumnIndex("FirstDayOfWeek"));
            }
            settingsCursor.close();

            Cursor glucoseCursor = database.rawQuery("Select * from GlucoseSettings where UserId=" + USER_ID, null);
            if (glucoseCursor != null && glucoseCursor.getCount() > 0) {
                glucoseCursor.moveToFirst();
                // Slashes become underscores, so "mg/dL" is kept as "mg_dL".
                DisplayUnit = glucoseCursor.getString(glucoseCursor.getColumnIndex("DisplayUnit")).replaceAll("/", "_");
                TargetStartValue_mmol = glucoseCursor.getInt(glucoseCursor.getColumnIndex("TargetStartValue_mmol"));
                TargetStartValue_mgdl = glucoseCursor.getInt(glucoseCursor.getColumnIndex("TargetStartValue_mgdl"));
                TargetEndValue_mmol = glucoseCursor.getInt(glucoseCursor.getColumnIndex("TargetEndValue_mmol"));
                TargetEndValue_mgdl = glucoseCursor.getInt(glucoseCursor.getColumnIndex("TargetEndValue_mgdl"));
            }
            glucoseCursor.close();


            Cursor activityCursor = database.rawQuery("Select * from ASSettings where UserId=" + USER_ID, null);
            if (activityCursor != null && activityCursor.getCount() > 0) {
                activityCursor.moveToFirst();
                GoalSteps = activityCursor.getInt(activityCursor.getColumnIndex("GoalSteps"));
                StrideWalkFt = activityCursor.getInt(activityCursor.getColumnIndex("StrideWalkFt"));
                StrideWalkCm = activityCursor.getInt(activityCursor.getColumnIndex("StrideWalkCm"));
                StrideRunInch = activityCursor.getInt(activityCursor.getColumnIndex("StrideRunInch"));
                StrideRunCm = activityCursor.getInt(activityCursor.getColumnIndex("StrideRunCm"));
                StrideRunFt = activityCursor.getInt(activityCursor.getColumnIndex("StrideRunFt"));
                StrideRunInch = activityCursor.getInt(activityCursor.getColumnIndex("StrideRunInch"));

                // Filled field by field, so the object must already exist; both deletion tasks
                // make sure of that by creating a fresh one.
                currentUserActivitySensorSettings.setUserId(USER_ID);
                currentUserActivitySensorSettings.setGoalSteps(activityCursor.getInt(activityCursor.getColumnIndex("GoalSteps")));
                currentUserActivitySensorSettings.setWeightKg(activityCursor.getInt(activityCursor.getColumnIndex("WeightKg")));
                currentUserActivitySensorSettings.setWeightPound(activityCursor.getInt(activityCursor.getColumnIndex("WeightPound")));
                currentUserActivitySensorSettings.setStrideWalkCM(activityCursor.getInt(activityCursor.getColumnIndex("StrideWalkCm")));
                currentUserActivitySensorSettings.setStrideWalkFt(activityCursor.getInt(activityCursor.getColumnIndex("StrideWalkFt")));
                currentUserActivitySensorSettings.setStrideWalkInch(activityCursor.getInt(activityCursor.getColumnIndex("StrideWalkInch")));
                currentUserActivitySensorSettings.setStrideRunCM(activityCursor.getInt(activityCursor.getColumnIndex("StrideRunCm")));
                currentUserActivitySensorSettings.setStrideRunFt(activityCursor.getInt(activityCursor.getColumnIndex("StrideRunFt")));
                currentUserActivitySensorSettings.setStrideRunInch(activityCursor.getInt(activityCursor.getColumnIndex("StrideRunInch")));
                currentUserActivitySensorSettings.setCreatedDate(activityCursor.getString(activityCursor.getColumnIndex("CreatedDate")));
                currentUserActivitySensorSettings.setUpdatedDate(activityCursor.getString(activityCursor.getColumnIndex("UpdatedDate")));
                currentUserActivitySensorSettings.setRevision(activityCursor.getInt(activityCursor.getColumnIndex("Revision")));
                currentUserActivitySensorSettings.setDeletedDate(activityCursor.getString(activityCursor.getColumnIndex("DeletedDate")));
                // Integer flag columns become booleans by testing > 0, so any positive value
                // counts as true.
                currentUserActivitySensorSettings.setIsDeleted((activityCursor.getInt(activityCursor.getColumnIndex("IsDeleted"))) > 0);
                currentUserActivitySensorSettings.setGlobalTime(activityCursor.getString(activityCursor.getColumnIndex("GlobalTime")));
                currentUserActivitySensorSettings.setIsNewRecord((activityCursor.getInt(activityCursor.getColumnIndex("IsNewRecord"))) > 0);
                currentUserActivitySensorSettings.setSource(activityCursor.getString(activityCursor.getColumnIndex("Source")));
                currentUserActivitySensorSettings.setUpdatedSource(activityCursor.getString(activityCursor.getColumnIndex("UpdatedSource")));
                currentUserActivitySensorSettings.setGoalUnit(activityCursor.getInt(activityCursor.getColumnIndex("GoalUnit")));
                currentUserActivitySensorSettings.setGoalSleep(activityCursor.getInt(activityCursor.getColumnIndex("GoalSleep")));
                currentUserActivitySensorSettings.setAlarmStatus((activityCursor.getInt(activityCursor.getColumnIndex("AlarmStatus"))) > 0);
                currentUserActivitySensorSettings.setAlarmHour(activityCursor.getInt(activityCursor.getColumnIndex("AlarmHour")));
                currentUserActivitySensorSettings.setAlarmMinute(activityCursor.getInt(activityCursor.getColumnIndex("AlarmMinute")));
                // A null or empty MAC address is stored as "", so this field never ends up null
                // here.
                if (activityCursor.getString(activityCursor.getColumnIndex("MACAddress")) != null && activityCursor.getString(activityCursor.getColumnIndex("MACAddress")).length() > 0) {
                    currentUserActivitySensorSettings.setMacAddress(activityCursor.getString(activityCursor.getColumnIndex("MACAddress")));
                } else {
                    currentUserActivitySensorSettings.setMacAddress("");
                }

                currentUserActivitySensorSettings.setOver100PctGoal((activityCursor.getInt(activityCursor.getColumnIndex("Over100PctGoal"))) > 0);
                currentUserActivitySensorSettings.setCalorieBurnedPerStep(activityCursor.getInt(activityCursor.getColumnIndex("CalorieBurnedPerStep")));
                currentUserActivitySensorSettings.setBMR(activityCursor.getInt(activityCursor.getColumnIndex("BMR")));
                currentUserActivitySensorSettings.setCalorieGoal(activityCursor.getInt(activityCursor.getColumnIndex("CalorieGoal")));
                currentUserActivitySensorSettings.setGoal(activityCursor.getInt(activityCursor.getColumnIndex("GoalSteps")));
            }
            if (activityCursor != null) {
                activityCursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * Makes the current user the only one flagged IsLastActive. Its own row is set to true (stored
     * as 1), then every other row is set to 0. If the user's row is missing, the second statement
     * still clears all the others.
     */
    private void updateUser() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from User where UserId=" + USER_ID, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("IsLastActive", true);
                    database.update("User", contentValues, "UserId=" + USER_ID, null);
                    Log.i("User IsLast Active", "true");
                }
            }
            database.execSQL("Update User set IsLastActive=0 where UserId <>" + USER_ID);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * Handles sign-up. With no User row it goes straight to the data privacy screen for
     * registration. Otherwise it asks whether to replace the existing guest or other user. Yes
     * deletes through DeletionTask with 1, or for a PIN-protected guest through the PIN dialog
     * with action 2; either way clickedOn holds the sign-up label, so the task ends on
     * registration. No only closes the dialog.
     */
    private void checkUser() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int isGuestUser, isSafeLogin;
        String safeLoginPIN = null;
        try {
            Cursor userCursor = database.query("User", null, null, null, null, null, null);
            if (userCursor != null && userCursor.moveToFirst()) {
                USER_ID = userCursor.getInt(userCursor.getColumnIndex("UserId"));

                isSafeLogin = userCursor.getInt(userCursor.getColumnIndex("SafeLogin"));
                safeLoginPIN = userCursor.getString(userCursor.getColumnIndex("SafeLoginPIN"));
                isGuestUser = userCursor.getInt(userCursor.getColumnIndex("IsGuestUser"));
                String message;

                if (isGuestUser == 1) {
                    message = WelcomeScreenNew.this.getString(R.string.Registration_GuestUserAlreadyExists);
                } else {
                    message = WelcomeScreenNew.this.getString(R.string.Registration_AnotherUserAlreadyExists);
                }

                // Copied into finals so the listener can use them after the cursor is closed.
                final int guestUser = isGuestUser;
                final int safeLogin = isSafeLogin;
                final String safeLoginCode = safeLoginPIN;


                AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeScreenNew.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (guestUser == 1 && safeLogin == 1 && safeLoginCode != null && safeLoginCode.length() > 0) {
                            showCodeLockAlertDialog(true, 2);
                        } else {
                            new DeletionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
                        }
                    }

                }).setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                startEmailInfoScreenNew();
            }
            if (userCursor != null) {
                userCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean haveInternet() {
        boolean have_Network = false;
        ConnectivityManager cm = (ConnectivityManager) WelcomeScreenNew.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
            have_Network = activeNetwork.isConnected();
        return have_Network;
    }

    /**
     * Kept in a field so the OK listener can dismiss the dialog it belongs to; each showError call
     * replaces it.
     */
    private AlertDialog alertDialog = null;

    private void showError(String errorMsg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alert_Header);
        builder.setMessage(errorMsg);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets IS_GUEST to false and opens the data privacy screen marked Registration, then finishes;
     * the next three helpers follow the same pattern for their targets.
     */
    private void startEmailInfoScreenNew() {
        IS_GUEST = false;
        Intent dataPrivacyIntent = new Intent(this, DataPrivacyActivity.class);
        dataPrivacyIntent.putExtra("isComingFrom", "Registration");
        startActivity(dataPrivacyIntent);
        finish();

    }

    /**
     * Opens the same data privacy screen, but marked ContWithoutGuest and with IS_GUEST true, for
     * a new guest.
     */
    private void startPersonalInfoScreen() {
        IS_GUEST = true;
        Intent dataPrivacyIntent = new Intent(this, DataPrivacyActivity.class);
        dataPrivacyIntent.putExtra("isComingFrom", "ContWithoutGuest");
        startActivity(dataPrivacyIntent);
        finish();

    }

    /**
     * Opens the guest app tour and tells it, through the From extra, that it came from this
     * screen.
     */
    private void startAppTourGuestUserRegistration() {
        IS_GUEST = true;
        Intent intentAppTour = new Intent(WelcomeScreenNew.this, AppTourGuestUserRegistration.class);
        intentAppTour.putExtra("From", "WelcomeScreenNew");
        startActivity(intentAppTour);
        finish();
    }

    /**
     * Clears IS_GUEST so the log-in screen starts as a non-guest, whichever path led here.
     */
    private void startLogInScreenNew() {
        IS_GUEST = false;
        Intent loginIntent = new Intent(WelcomeScreenNew.this, LogInScreenNew.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Deletes the current user and resets all in-memory session state behind a progress dialog,
     * then opens the screen that matches the pressed button. The Integer action passes through
     * unchanged, but onPostExecute routes only by clickedOn.
     */
    private class DeletionTask extends AsyncTask<Integer, Void, Integer> {

        @Override protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(WelcomeScreenNew.this);
            }
            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            progressDialog.show();
        }

        @Override protected Integer doInBackground(Integer... action) {
            userDataHelper.deleteUser(USER_ID, WelcomeScreenNew.this);

            // These keys are built from USER_ID, so they must be removed before USER_ID is reset
            // to 0 below; otherwise the keys for user 0 would be removed instead.
            synchronizationPreferences.edit().remove("AccessToken_" + USER_ID).apply();
            synchronizationPreferences.edit().remove("SyncIntervalTime_" + USER_ID).apply();
            AccessToken accessToken = new AccessToken();
            accessToken.setPdfExportStatisticsDate(WelcomeScreenNew.this);
            USER_ID = 0;
            PASSWORD = "";
            FIRST_NAME = "";
            LAST_NAME = "";
            DOB = "";
            HeightCM = 0;
            HeightFeet = 0;
            HeightInch = 0;
            IS_CLOUD = false;
            IS_GUEST = false;
            Gender = 0;
            FINAL_IDENTIFIER = "";
            APP_DEVICE_ID = null;
            BM75DeviceConfiguration = null;
            SBM67DeviceConfiguration = null;
            SBM37DeviceConfiguration = null;
            SBC53DeviceConfiguration = null;
            GL50DeviceConfiguration = null;
            BF800DeviceConfiguration = null;
            // The BF800 configuration and user, and the activity sensor settings, end up as fresh
            // empty objects, while the other device configurations and users stay null.
            BF800DeviceConfiguration = new DeviceClientRelationship();

            currentBm75User = null;
            currentSBM67User = null;
            currentSBM37User = null;
            currentSBC53User = null;
            currentBF800User = null;
            currentBF800User = new DeviceClientDetails();
            currentUserActivitySensorSettings = null;
            currentUserActivitySensorSettings = new ActivitySensorSettings();

            // Every known device class is flagged true again; commit writes synchronously, which
            // blocks only this background thread.
            deviceClassNames = commonDataHelper.getDeviceClasses();
            SharedPreferences.Editor mEditor = deviceClassSharedPreferences.edit();
            for (String deviceClassName : deviceClassNames) {
                mEditor.putBoolean(deviceClassName, true);
            }

            // Reset the device connection state preferences
            mEditor.putInt("0", 1);
            mEditor.putInt("1", 2);
            mEditor.putInt("2", 3);
            mEditor.putInt("3", 4);
            mEditor.putInt("4", 5);
            mEditor.commit();

            return action[0];
        }

        /**
         * Compares clickedOn with the current button labels; if it matches none of them, the
         * progress dialog closes and no screen opens.
         */
        @Override protected void onPostExecute(Integer action) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (clickedOn.equals(btn_guest_user.getText().toString())) {
                startPersonalInfoScreen();
            } else if (clickedOn.equals(btn_login.getText().toString())) {
                startLogInScreenNew();
            } else if (clickedOn.equals(btn_signup.getText().toString())) {
                startEmailInfoScreenNew();
            }

        }

    }

    /**
     * Does the same deletion and reset as DeletionTask, but with no progress dialog and without
     * touching IS_GUEST, the BF800 objects or DevicePreference. It routes by action: 1 opens the
     * new-guest data privacy screen, 3 the log-in screen, and any other value stays here.
     */
    private class DeleteExistingUserTask extends AsyncTask<Integer, Void, Integer> {

        @Override protected Integer doInBackground(Integer... action) {
            userDataHelper.deleteUser(USER_ID, WelcomeScreenNew.this);

            // Removed before USER_ID is cleared, for the same reason as in DeletionTask.
            synchronizationPreferences.edit().remove("AccessToken_" + USER_ID).apply();
            synchronizationPreferences.edit().remove("SyncIntervalTime_" + USER_ID).apply();
            AccessToken accessToken = new AccessToken();
            accessToken.setPdfExportStatisticsDate(WelcomeScreenNew.this);
            USER_ID = 0;
            PASSWORD = "";
            FIRST_NAME = "";
            LAST_NAME = "";
            DOB = "";
            HeightCM = 0;
            HeightFeet = 0;
            HeightInch = 0;
            IS_CLOUD = false;
            Gender = 0;
            FINAL_IDENTIFIER = "";
            APP_DEVICE_ID = null;
            BM75DeviceConfiguration = null;
            SBM67DeviceConfiguration = null;
            SBM37DeviceConfiguration = null;
            SBC53DeviceConfiguration = null;
            GL50DeviceConfiguration = null;

            currentBm75User = null;
            currentSBM67User = null;
            currentSBM37User = null;
            currentSBC53User = null;
            currentUserActivitySensorSettings = null;
            currentUserActivitySensorSettings = new ActivitySensorSettings();

            return action[0];
        }

        @Override protected void onPostExecute(Integer action) {
            if (action == 1) {
                startPersonalInfoScreen();
            }
            else if (action == 3) {
                startLogInScreenNew();
            }
        }
    }

    /**
     * Continues as the existing guest: loads their data into the shared fields and marks them last
     * active in the background, then picks the next screen on the main thread.
     */
    private class UpdateUserTask extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... params) {
            setDetails();
            updateUser();
            return null;
        }

        @Override protected void onPostExecute(Void aVoid) {
            // When IS_APP_UPGRADE is false or unset, a user who accepted GDPR goes to the main
            // tabs, and one who did not goes to the data privacy screen with request code 103,
            // handled in onActivityResult. When the flag is true, the app tour introduction opens
            // instead, with action 1 and an instruction path.
            if(!getSharedPreferences("pref", MODE_PRIVATE).getBoolean("IS_APP_UPGRADE", false)){
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                Cursor userCursor = database.rawQuery("Select * from User Where UserId=" + USER_ID, null);
                userCursor.moveToFirst();
                if (userCursor != null) {

                    if(userCursor.getInt(userCursor.getColumnIndex("IsGDPRAccepted")) == 1) {
                        Intent intent = new Intent(WelcomeScreenNew.this, TabbedActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        Intent intent = new Intent(WelcomeScreenNew.this, DataPrivacyActivity.class);
                        intent.putExtra("isComingFrom", "LoggedInGuestUser");
                        startActivityForResult(intent, 103);
                    }
                }
                if (userCursor != null && !userCursor.isClosed()) {
                    userCursor.close();
                }

            }else {
                Intent intentAppTour = new Intent(WelcomeScreenNew.this, AppTourIntroductionScreen.class);
                intentAppTour.putExtra("ACTION", 1);
                intentAppTour.putExtra("ACTION_URL", "instructionstart/");
                startActivity(intentAppTour);
                finish();
            }
        }
    }

    /**
     * Sets IS_NEW_TASK after every call to finish, including the ones from the navigation helpers
     * above.
     */
    @Override public void finish() {
        super.finish();
        IS_NEW_TASK = true;
    }
}
