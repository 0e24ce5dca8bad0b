/*
 * Runs the welcome screen, where the user picks sign up, log in or continue as guest, and sends
 * them on to the login screen, a GDPR consent dialog or the dashboard. Most steps read the first
 * row of the local User table, set the shared static Constants.USER_ID, and ask whether that user
 * should be deleted or kept. Deletion runs in DeletionTask or DeleteExistingUserTask, which clear
 * per-user preferences and reset the static Constants fields. Keeping the user runs
 * UpdateUserTask, which loads the stored profile into Constants and marks it as last active.
 * Background tasks choose their next screen by comparing clickedOn, the label text of the pressed
 * button, against the current button labels.
 */
package com.cydezo.appLaunch;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.common.utility.extendedControls.GDPRDialog;
import com.cydezo.common.utility.extendedControls.SHCButton;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.SHCActivity;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for the welcome screen; it is its own click listener, and onClick tells the sign-up,
 * log-in and guest buttons apart by view id.
 */
public class WelcomeScreenNew extends SHCActivity implements View.OnClickListener
{
    // log TAG
    private static final String TAG = WelcomeScreenNew.class.getSimpleName();

    //-----------------------INSTANCES---------------------

    private SHCButton btn_signup = null;
    /**
     * Log-in button; its label text is one of the values clickedOn can hold.
     */
    private SHCButton btn_login = null;
    /**
     * Guest option; it is a text view styled as an underlined link, but it is wired to the same
     * onClick as the two buttons.
     */
    private SHCTextView btn_guest_user = null;
    /**
     * Toolbar from the layout, set up once in displayToolbar with the app name as title.
     */
    Toolbar toolbar;
    /**
     * Holds the dialog built by showError so that its OK listener can dismiss it; loginAsGuest and
     * checkUser use local dialogs and leave this field alone.
     */
    private AlertDialog alertDialog;
    /**
     * Intent that launched this screen; onResume reads its "From" extra to tell whether the splash
     * screen opened it.
     */
    private Intent mIntent = null;
    private CommonDataHelper commonDataHelper = null;
    private String defaultLocale = "";

    /**
     * Handle on the "DevicePreference" file; DeletionTask writes the per-device-class flags and
     * order into it.
     */
    private SharedPreferences deviceClassSharedPreferences = null;
    /**
     * Secure preference store that holds keys of the form "AccessToken_<userId>" and
     * "SyncIntervalTime_<userId>", which both deletion tasks remove.
     */
    private SHCSecurePreferences synchronizationPreferences = null;
    /**
     * Helper used by both deletion tasks to delete a user and its dependent rows.
     */
    private UserDataHelper userDataHelper = null;
    /**
     * Label text of the last pressed button; DeletionTask and CheckGuestUser compare it with the
     * live button labels to choose the next screen.
     */
    private String clickedOn = null;
    /**
     * Progress dialog that DeletionTask creates on first use and then reuses.
     */
    private SHCProgressDialog progressDialog = null;
    /**
     * Value of the "From" intent extra that marks a launch from the splash screen; onResume
     * reapplies the language only in that case.
     */
    public static final int FROM_SPLASH_SCREEN = 1;

    /**
     * One GDPR dialog instance, created in init and reused with different "isComingFrom" arguments
     * by every route that shows it.
     */
    GDPRDialog gdprDialog;

    Utilities utilities;

    //_________________________ACTIVITY LIFE CYCLE_________________
    private final Logger log = LoggerFactory.getLogger(WelcomeScreenNew.class);
    /**
     * Sets up the layout, language, toolbar, views and stored-data helpers; the helpers exist
     * before the first click because clicks arrive only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen_new);
        //Getting the intent from previous activity
        mIntent = getIntent();
        utilities = new Utilities();
        // With no language chosen yet, the system language is used and applied to the locale, so
        // resources loaded later show in that language.
        if (TextUtils.isEmpty(Constants.LANGUAGE))
        {
            Constants.LANGUAGE = Constants.SystemLanguage;
            com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setLocale(Constants.LANGUAGE, this, Utilities.getSeparator(this), Utilities.getStringMeridian(this));
        }
        // Toolbar set-up comes before init, which wires the buttons.
        displayToolbar();
        commonDataHelper = new CommonDataHelper(this);
        // init also creates gdprDialog, and every route that shows that dialog needs it to exist
        // first.
        init();

        // The file name matches the one that DeleteExistingUserTask clears, so both work on the
        // same device-class settings.
        deviceClassSharedPreferences = getSharedPreferences("DevicePreference", MODE_PRIVATE);
        // The secure store is opened with a fixed name and key; both deletion tasks need it in
        // place before they remove per-user entries.
        synchronizationPreferences = new SHCSecurePreferences(this, "Synchronization", "WmTfYa?anLG", true);
        userDataHelper = new UserDataHelper();

        getDefaultLocale();
    }

    /**
     * This method is used to initialize the views used in Welcome Screen.
     */
    private void init()
    {
        //initializing buttons
        btn_signup = findViewById(R.id.btn_sign_up);
        // Each button is looked up by its id in activity_welcome_screen_new, so the ids must exist
        // in that layout.
        btn_login = findViewById(R.id.btn_log_in);
        btn_guest_user = findViewById(R.id.btn_guest_user);
        //displaying font for guest user
        setGuestUserTextUi();

        //setting click listeners
        btn_signup.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        // Puts the sign-up button in the selected state, so a selector background can draw it as
        // the highlighted choice.
        btn_signup.setSelected(true);
        btn_guest_user.setOnClickListener(this);

        // One dialog is created here and reused; each caller sets fresh arguments before showing
        // it.
        gdprDialog = new GDPRDialog();
    }

    /**
     * This method is used to display the toolbar.
     */
    private void displayToolbar()
    {
        // The toolbar callback leaves back, info and save empty, so taps on those toolbar buttons
        // do nothing on this screen.
        toolbar = findViewById(R.id.toolbar);
        ToolbarManagement toolbarManagement = new ToolbarManagement(this);
        ToolBarClickCallBack toolBarClickCallBack = new ToolBarClickCallBack()
        {
            @Override
            public void clickBackButton()
            {

            }

            @Override
            public void clickInfoButton()
            {

            }

            @Override
            public void clickSaveButton()
            {

            }
        };
        // Shows the toolbar with the localized app name as title; the boolean flags are passed to
        // ToolbarManagement as given.
        toolbarManagement.showToolbar(this, toolbar, true, false, true, getResources().getString(R.string.app_name), false, false, toolBarClickCallBack);
    }

    @Override
    public void onClick(View v)
    {
        // Routes a click by view id and stores the button's current label in clickedOn for the
        // background tasks.
        int id = v.getId();
        //check if already user is on deviceClass or not, on the click of Sign up button
        if (id == R.id.btn_sign_up)
        {
            //save the clicked button value
            clickedOn = btn_signup.getText().toString();
            // Sign-up needs an active or connecting network; without one the user sees a warning
            // and stays on this screen.
            if (haveInternet())
                checkUser();
            else
                showError(getResources().getString(R.string.Warning_NoInternet));
        }
        //Open log in screen on the click of Log in button
        else if (id == R.id.btn_log_in)
        {
            //save the clicked button value
            clickedOn = btn_login.getText().toString();
            // Log-in skips any check of the local database and opens the login screen at once.
            startLogInScreenNew();
        }
        //Log in as guest user on the click on Guest user button
        else if (id == R.id.btn_guest_user)
        {
            //save the clicked button value
            clickedOn = btn_guest_user.getText().toString();
            // Guest mode is set before the background check, so the deletion and update paths that
            // follow already see IS_GUEST as true.
            Constants.IS_GUEST = true;
            //Check the User table in background for a logged in user
            new CheckGuestUser().execute();
        }
    }

    /**
     * This method is used to log in as the guest user.
     *
     * @param isGuestUser (0 : without guest , 1: guest)
     * @param userLanguage last used language of the user
     */
    private void loginAsGuest(final int isGuestUser, final String userLanguage)
    {
        // Builds a non-cancelable dialog for an existing local user; the message depends on
        // isGuestUser, 1 for a guest and 0 for a registered user.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.Alert_Header);
        //set alert message according to user type for guest user
        if (isGuestUser == 0)
            builder.setMessage(R.string.Registration_AnotherUserAlreadyExists)
                   .setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int id)
                       {
                           // For a registered user, No only closes the dialog and the user stays
                           // on the welcome screen.
                           dialog.dismiss();
                       }
                   });
        else
            builder.setMessage(R.string.Registration_GuestUserAlreadyExists)
                   .setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int id)
                       {
                           //if user is already registered, set locale and update the database only.
                           if (isGuestUser == 1)
                           {
                               // The stored language is applied only when it is non-empty; for
                               // example "de-DE" is applied, while null or "" keeps the current
                               // locale.
                               if (userLanguage != null && userLanguage.length() > 0)
                               {
                                   com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setLocale(userLanguage, WelcomeScreenNew.this, Utilities.getSeparator(WelcomeScreenNew.this), Utilities.getStringMeridian(WelcomeScreenNew.this));
                               }
                               // Keeping the guest loads its stored profile into Constants, marks
                               // it last active, then opens the dashboard or the GDPR dialog.
                               new UpdateUserTask().execute();
                           }
                           else
                               new UpdateUserTask().execute();
                       }
                   });
        // Yes deletes the existing user before continuing as a new guest; setCancelable(false)
        // means only Yes or No closes the dialog.
        builder.setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // Users of type 0 go through DeletionTask, which routes on clickedOn; type 1 goes
                // through DeleteExistingUserTask with argument 1, which also clears pairing and
                // scale preferences and the Bluetooth trusted list before showing the guest GDPR
                // dialog.
                if (isGuestUser != 1)
                    new DeletionTask().execute();
                else if (isGuestUser == 1)
                {
                    new DeleteExistingUserTask().execute(1);
                }
            }
        });
        // A local dialog, so the alertDialog field that showError uses stays unchanged.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only in cloud mode and only when the splash screen launched this screen, the language is
        // reapplied on every resume, which keeps the locale after the activity comes back from the
        // background.
        if (Constants.IS_CLOUD && mIntent.getIntExtra("From", 0) == FROM_SPLASH_SCREEN)
        {
            if(TextUtils.isEmpty(Constants.LANGUAGE))
            {
                // With no language chosen, the device locale string from getDefaultLocale is used,
                // for example "en-GB".
                Constants.LANGUAGE = getDefaultLocale();
            }
            com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setLocale(Constants.LANGUAGE, this, Utilities.getSeparator(this), Utilities.getStringMeridian(this));
        }
    }

    /**
     * This method is used to get the locale which is set in device.
     */
    private String getDefaultLocale()
    {
        // Builds a "language-country" tag from the system configuration, for example German in
        // Germany gives "de-DE"; a locale with no country gives "de-" with a trailing dash.
        String deviceLocale = "";
        try
        {
            //Get the device locale
            final Locale locale = Resources.getSystem().getConfiguration().locale;
            deviceLocale = locale.getLanguage() + "-" + locale.getCountry();
        }
        catch (Exception ex)
        {
            // On any exception the error is logged and an empty string is returned, so callers get
            // "" rather than an exception.
            log.error(TAG + " getDefaultLocale: Error: " + ex);
            deviceLocale = "";
        }

        return deviceLocale;
    }

    /**
     * This method is used to change the device language
     *
     * @param oldLocale previous app locale language before change
     * @param deviceLocale app locale language after change
     */
    private void changeDeviceLocale(String oldLocale, String deviceLocale)
    {
        // Does nothing when the new locale matches the old one ignoring case, so "en-gb" against
        // "en-GB" is a no-op.
        if (!deviceLocale.equalsIgnoreCase(oldLocale))
        {
            //create the data helper if needed
            if (commonDataHelper == null)
                commonDataHelper = new CommonDataHelper(WelcomeScreenNew.this);

            // Any locale the data helper does not report as supported falls back to "en-GB",
            // except "hr-HR", which is kept either way; for example "xx-YY" becomes "en-GB".
            if (!commonDataHelper.checkDeviceLocaleSupported(deviceLocale) && !deviceLocale.equalsIgnoreCase("hr-HR"))
                deviceLocale = "en-GB";

            Log.d(TAG, "Device Locale: " + deviceLocale);

            // Stores the result as the system language, which onCreate uses as the fallback when
            // no language is set.
            Constants.SystemLanguage = deviceLocale;
            // Applies the locale first so that the getString calls below return text in the new
            // language.
            com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setLocale(deviceLocale, this, Utilities.getSeparator(this), Utilities.getStringMeridian(this));

            //Update the text of buttons
            if (btn_signup != null)
                btn_signup.setText(getString(R.string.TermsofUse_Button_Register));

            if (btn_login != null)
                btn_login.setText(getString(R.string.lbl_btn_login));

            if (btn_guest_user != null)
                setGuestUserTextUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs only when request code 103 returns with result code 1; the GDPR fields are written
        // before the sync entry is queued, so the queued JSON includes the consent.
        if (requestCode == 103 && resultCode == 1)
        {
            updateUserDataInDatabase(); //Update the user details which are filled by guest user.
            manageHistory();
            openTabbedActivity();
        }
        // The superclass handler runs for every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This method is used to update the user details
     * which are filled by guest user and mark the GDPR consent as accepted.
     */
    public long updateUserDataInDatabase()
    {
        // Holds the number of rows that the update changes; it stays 0 when no User row matches
        // USER_ID.
        long userRowId = 0;
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = null;
        String deviceType = "", appType="";
        // Both dates are the current time: one supplies the GDPR and global time columns, the
        // other the UpdatedDate number.
        Date currentDate = new Date();
        Date updatedDate = new Date();
        //initially get the user details
        Cursor cursor = mDatabase.rawQuery("Select * From User where UserId=" + Constants.USER_ID, null);

        //If user exists
        if (cursor.getCount() != 0 && cursor.moveToFirst())
        {
            /**Convert to long for updated date*/
            Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(updatedDate.getTime()));

            //Get the updated source
            String strSource = cursor.getString(cursor.getColumnIndex("Source"));
            // Keeps the Source value from its first "USE" to its end, so "ABCUSE12" gives "USE12";
            // if "USE" is absent, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            deviceType = strSource.substring(strSource.indexOf("USE"), strSource.length());
            // The updated-source tag is the app type and version, then the app device id, then the
            // source suffix found above.
            appType = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + deviceType;

            cv = new ContentValues();
            //update the details
            cv.put("UserId", Constants.USER_ID);
            cv.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(currentDate));
            cv.put("GDPRAcceptedPlatform", "ANDROID");
            // Marks GDPR consent as given, with a UTC time stamp and the platform name "ANDROID".
            cv.put("IsGDPRAccepted", 1);
            cv.put("GlobalTime", Constants.getDateFormatting(currentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            cv.put("UpdatedDate", Constants.UPDATE_DATE);
            cv.put("UpdatedSource", appType);
            //update the table
            userRowId = mDatabase.update("User", cv, "UserId=" + Constants.USER_ID, null);
        }
        //Close the cursor
        cursor.close();
        //Close the database
        DatabaseManager.getInstance().closeDatabase();
        return userRowId;
    }

    /**
     * This method is used to update the history of user that he converts the
     * guest user to cloud user in synchronization queue table.
     */
    public long manageHistory()
    {
        // Returns 0 when the block is skipped; otherwise it returns the insert result cast to int,
        // which is -1 if the insert fails.
        int rowId = 0;

        // Skipped only for a local guest, that is, when IS_CLOUD is false and IS_GUEST is true;
        // cloud users and registered users get a sync entry.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST)
        {
            ContentValues values;
            String jsonData;
            SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
            //Get the user details
            Cursor user = mDatabase.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
            //Change JSON DateFormat
            jsonData = CommonDataHelper.getJSONString(this, user,
                                                      "DOB@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                                                      "CreatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH()
                                                              + "@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                                                      "DeviceId@String@");
            //Prepare the content values
            values = new ContentValues();
            // One queue row holds the owning user, the source table name and the JSON snapshot of
            // that user's row.
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "User");
            values.put("RecordData", jsonData);
            //Store the details in synchronizationQueue
            rowId = (int) mDatabase.insert("SynchronizationQueue", null, values);
            //close the cursor
            user.close();
            //close the database
            DatabaseManager.getInstance().closeDatabase();
        }
        return rowId;
    }

    /**
     * This method is used to open the Tabbed Activity.
     */
    private void openTabbedActivity()
    {
        // Opens the dashboard, then finishes this screen so that Back does not return to it; the
        // finish override also sets IS_NEW_TASK.
        Intent i = new Intent(this, TabbedActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * This method is used to load the user, settings, glucose settings
     * and activity sensor settings of the current user from database into the constants.
     */
    private void setDetails()
    {
        //open database
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try
        {
            // Each of the four queries below reads only the first row for USER_ID; a table with no
            // row for that user leaves its Constants fields as they were.
            Cursor cursor = mDatabase.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // DOB is stored as epoch milliseconds; Calendar.HOUR, MINUTE, SECOND and
                // MILLISECOND are zeroed before the value is formatted into Constants.DOB.
                Date dob = new Date(cursor.getLong(cursor.getColumnIndex("DOB")));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dob);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Date serverUpdatedDate = new Date(calendar.getTimeInMillis());
                // Constants.DOB holds the date as text in the dash date pattern.
                Constants.DOB = Constants.getDateFormatting(serverUpdatedDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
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

            Cursor settings = mDatabase.rawQuery("Select * from Settings where UserId=" + Constants.USER_ID, null);
            if (settings != null && settings.getCount() > 0)
            {
                settings.moveToFirst();
                // DATE_FORMAT is set first because updateDateFormatter rebuilds the shared
                // formatters from it.
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = settings.getString(settings.getColumnIndex("DateFormat"));
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.updateDateFormatter();
                com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = settings.getString(settings.getColumnIndex("TimeFormat"));
                Constants.METRIC_FORMAT = settings.getString(settings.getColumnIndex("MetricFormat"));
                // The stored language replaces Constants.LANGUAGE, so the next locale change uses
                // this user's language.
                Constants.LANGUAGE = settings.getString(settings.getColumnIndex("Language"));
                Constants.FIRST_DAY_OF_WEEK = settings.getInt(settings.getColumnIndex("FirstDayOfWeek"));
            }
            settings.close();

            Cursor bloodGlucoseCursor = mDatabase.rawQuery("Select * from GlucoseSettings where UserId=" + Constants.USER_ID, null);
            if (bloodGlucoseCursor != null && bloodGlucoseCursor.getCount() > 0)
            {
                bloodGlucoseCursor.moveToFirst();
                Constants.DisplayUnit = bloodGlucoseCursor.getString(bloodGlucoseCursor.getColumnIndex("DisplayUnit"));
                //Format To eliminate "/" divider
                Constants.DisplayUnit = Constants.DisplayUnit.replaceAll("/", "_");
                Constants.TargetStartValue_mmol = bloodGlucoseCursor.getInt(bloodGlucoseCursor.getColumnIndex("TargetStartValue_mmol"));
                Constants.TargetStartValue_mgdl = bloodGlucoseCursor.getInt(bloodGlucoseCursor.getColumnIndex("TargetStartValue_mgdl"));
                Constants.TargetEndValue_mmol = bloodGlucoseCursor.getInt(bloodGlucoseCursor.getColumnIndex("TargetEndValue_mmol"));
                Constants.TargetEndValue_mgdl = bloodGlucoseCursor.getInt(bloodGlucoseCursor.getColumnIndex("TargetEndValue_mgdl"));
            }
            bloodGlucoseCursor.close();

            // Activity sensor values go both into single Constants fields and into the shared
            // currentUserActivitySensorSettings object that the rest of the app reads.
            Cursor steps = mDatabase.rawQuery("Select * from ASSettings where UserId=" + Constants.USER_ID, null);
            if (steps != null && steps.getCount() > 0)
            {
                steps.moveToFirst();
                Constants.GoalSteps = steps.getInt(steps.getColumnIndex("GoalSteps"));
                Constants.StrideWalkFt = steps.getInt(steps.getColumnIndex("StrideWalkFt"));
                Constants.StrideWalkCm = steps.getInt(steps.getColumnIndex("StrideWalkCm"));
                Constants.StrideRunInch = steps.getInt(steps.getColumnIndex("StrideRunInch"));
                Constants.StrideRunCm = steps.getInt(steps.getColumnIndex("StrideRunCm"));
                Constants.StrideRunFt = steps.getInt(steps.getColumnIndex("StrideRunFt"));
                Constants.StrideRunInch = steps.getInt(steps.getColumnIndex("StrideRunInch"));

                // The settings object belongs to the current user; its fields are copied column by
                // column from the ASSettings row.
                Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
                Constants.currentUserActivitySensorSettings.setGoalSteps(steps.getInt(steps.getColumnIndex("GoalSteps")));
                Constants.currentUserActivitySensorSettings.setWeightKg(steps.getInt(steps.getColumnIndex("WeightKg")));
                Constants.currentUserActivitySensorSettings.setWeightPound(steps.getInt(steps.getColumnIndex("WeightPound")));
                Constants.currentUserActivitySensorSettings.setStrideWalkCM(steps.getInt(steps.getColumnIndex("StrideWalkCm")));
                Constants.currentUserActivitySensorSettings.setStrideWalkFt(steps.getInt(steps.getColumnIndex("StrideWalkFt")));
                Constants.currentUserActivitySensorSettings.setStrideWalkInch(steps.getInt(steps.getColumnIndex("StrideWalkInch")));
                Constants.currentUserActivitySensorSettings.setStrideRunCM(steps.getInt(steps.getColumnIndex("StrideRunCm")));
                Constants.currentUserActivitySensorSettings.setStrideRunFt(steps.getInt(steps.getColumnIndex("StrideRunFt")));
                Constants.currentUserActivitySensorSettings.setStrideRunInch(steps.getInt(steps.getColumnIndex("StrideRunInch")));
                Constants.currentUserActivitySensorSettings.setCreatedDate(steps.getString(steps.getColumnIndex("CreatedDate")));
                Constants.currentUserActivitySensorSettings.setUpdatedDate(steps.getString(steps.getColumnIndex("UpdatedDate")));
                Constants.currentUserActivitySensorSettings.setRevision(steps.getInt(steps.getColumnIndex("Revision")));
                Constants.currentUserActivitySensorSettings.setDeletedDate(steps.getString(steps.getColumnIndex("DeletedDate")));
                // Integer flags become booleans by testing for a value greater than 0, so 1 gives
                // true and 0 gives false.
                Constants.currentUserActivitySensorSettings.setIsDeleted(((steps.getInt(steps.getColumnIndex("IsDeleted"))) > 0));
                Constants.currentUserActivitySensorSettings.setGlobalTime(steps.getString(steps.getColumnIndex("GlobalTime")));
                Constants.currentUserActivitySensorSettings.setIsNewRecord(((steps.getInt(steps.getColumnIndex("IsNewRecord"))) > 0));
                Constants.currentUserActivitySensorSettings.setSource(steps.getString(steps.getColumnIndex("Source")));
                Constants.currentUserActivitySensorSettings.setUpdatedSource(steps.getString(steps.getColumnIndex("UpdatedSource")));
                Constants.currentUserActivitySensorSettings.setGoalUnit(steps.getInt(steps.getColumnIndex("GoalUnit")));
                Constants.currentUserActivitySensorSettings.setGoalSleep(steps.getInt(steps.getColumnIndex("GoalSleep")));
                Constants.currentUserActivitySensorSettings.setAlarmStatus(((steps.getInt(steps.getColumnIndex("AlarmStatus"))) > 0));
                Constants.currentUserActivitySensorSettings.setAlarmHour(steps.getInt(steps.getColumnIndex("AlarmHour")));
                Constants.currentUserActivitySensorSettings.setAlarmMinute(steps.getInt(steps.getColumnIndex("AlarmMinute")));

                // A null or empty MACAddress column is stored as "", so readers of the object get
                // a string, never null.
                if(steps.getString(steps.getColumnIndex("MACAddress")) != null && steps.getString(steps.getColumnIndex("MACAddress")).length() > 0)
                    Constants.currentUserActivitySensorSettings.setMacAddress(steps.getString(steps.getColumnIndex("MACAddress")));
                else
                    Constants.currentUserActivitySensorSettings.setMacAddress("");

                Constants.currentUserActivitySensorSettings.setOver100PctGoal(((steps.getInt(steps.getColumnIndex("Over100PctGoal"))) > 0));
                Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(steps.getInt(steps.getColumnIndex("CalorieBurnedPerStep")));
                Constants.currentUserActivitySensorSettings.setBMR(steps.getInt(steps.getColumnIndex("BMR")));
                Constants.currentUserActivitySensorSettings.setCalorieGoal(steps.getInt(steps.getColumnIndex("CalorieGoal")));
                Constants.currentUserActivitySensorSettings.setGoal(steps.getInt(steps.getColumnIndex("GoalSteps")));

            }
            if (steps != null)
                steps.close();

        }
        catch (Exception e)
        {
            // Any failure is logged and the remaining queries are skipped, so Constants may hold
            // only part of the user's data.
            log.error(TAG + " setDetails: Error: " + e);
        }
        finally
        {
            //close the database
            if (mDatabase != null && mDatabase.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is used to update the user last active state.
     */
    private void updateUser()
    {
        // Makes the current user the only one flagged as last active, and runs on UpdateUserTask's
        // background thread.
        ContentValues cv;
        //open  the database
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try
        {
            //Get the current user details
            Cursor cursor = mDatabase.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                // The current user is flagged only when its row exists.
                if (cursor.moveToFirst())
                {
                    cv = new ContentValues();
                    cv.put("IsLastActive", true);
                    //Set current user as last active
                    mDatabase.update("User", cv, "UserId=" + Constants.USER_ID, null);
                    Log.i("User IsLast Active", "true");
                }
            }
            //Set the last active as false for all other users
            mDatabase.execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID);
            if (cursor != null) cursor.close();
        }
        catch (Exception ex)
        {
            // A failure is logged and not passed on, so UpdateUserTask still goes on to routing.
            log.error(TAG + " updateUser: Error: " + ex);
        }
        finally
        {
            //Close the database
            if (mDatabase != null && mDatabase.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is used to checked for logged in user and prompt for log in and delete user.
     */
    private void checkUser()
    {
        //open  the database
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        // Runs on the main thread when sign-up is pressed with a network; only the first row of
        // User is looked at.
        try
        {
            //Get the user details
            Cursor cursor = mDatabase.query("User", null, null, null, null, null, null);
            //Get the user
            if (cursor != null && cursor.moveToFirst())
            {
                //User id
                Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));
                //Check for the logged in user type
                final int isGuestUser = cursor.getInt(cursor.getColumnIndex("IsGuestUser"));
                //set the message
                String Message = isGuestUser == 1 ? getString(R.string.Registration_GuestUserAlreadyExists) : getString(R.string.Registration_AnotherUserAlreadyExists);
                //Alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                // Non-cancelable dialog: Yes deletes the existing user and No leaves the user on
                // this screen.
                builder.setTitle(R.string.Alert_Header);
                builder.setMessage(Message);
                builder.setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        // Yes runs DeletionTask for either user type; because clickedOn holds the
                        // sign-up label, the task then opens the registration GDPR dialog.
                        if (isGuestUser != 1)
                            new DeletionTask().execute();
                        else if (isGuestUser == 1)
                            new DeletionTask().execute();
                    }
                }).setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // No only closes the dialog; no data changes.
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else
            {
                // With an empty User table, the registration GDPR dialog opens right away.
                startEmailInfoScreenNew();
            }
            if (cursor != null) cursor.close();
        }
        catch (Exception ex)
        {
            // A database failure is logged and no dialog is shown, so the click has no visible
            // effect.
            log.error(TAG + " checkUser: Error: " + ex);
        }
        finally
        {
            if (mDatabase != null && mDatabase.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is used to check that user is connected to internet or not.
     */
    private boolean haveInternet()
    {
        // getActiveNetworkInfo returns null when no network is active; in that case the method
        // answers false.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A connection that is still being set up counts as online.
        if (networkInfo != null)
            return networkInfo.isConnectedOrConnecting();
        else
            return false;
    }

    /**
     * This method is used to display the error dialog.
     *
     * @param message message to be displayed.
     */
    private void showError(String message)
    {
        // The dialog is kept in the alertDialog field so the OK listener can dismiss it; the
        // button label is the literal "OK".
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.Alert_Header);
        builder.setMessage(message);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This class is used to check whether a user already exists in the database,
     * and reads its user type and language.
     */
    private class CheckGuestUser extends SHCThreading<Void, Void, Void>
    {
        /**
         * count is the number of rows in User and isGuestUser is the type of the first row; both
         * stay 0 when the table is empty.
         */
        int count = 0, isGuestUser = 0; //To save the number of records in User table and user type
        String userLanguage = null;

        @Override
        public void onPreExecute()
        { //do nothing
        }

        @Override
        public Void doInBackground(Void... params)
        {
            //Open the database
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            try
            {
                // Runs on the background thread, so the guest click does not block the UI on the
                // database.
                Cursor cursor = db.query("User", null, null, null, null, null, null);
                //Get the user
                if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst())
                {
                    // Any value above 0 makes onPostExecute show the existing-user dialog instead
                    // of going straight to registration.
                    count = cursor.getCount();

                    if (!cursor.isAfterLast())
                    {
                        // USER_ID is set from the first row; the Settings query below and any
                        // later deletion use this id.
                        Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));
                        isGuestUser = cursor.getInt(cursor.getColumnIndex("IsGuestUser"));
                    }
                }
                if (cursor != null) cursor.close();
                //Get the user settings
                Cursor userSettings = db.query("Settings", null, "UserId = ?", new String[]{String.valueOf(Constants.USER_ID)}, null, null, null);
                //If users setting is available
                if (userSettings.getCount() != 0 && userSettings.moveToFirst())
                {
                    // The stored language is passed to loginAsGuest, which applies it only if the
                    // user keeps the guest.
                    userLanguage = userSettings.getString(userSettings.getColumnIndex("Language"));
                }
                if (userSettings != null) userSettings.close();
            }
            catch (Exception ex)
            {
                log.error(TAG + " CheckGuestUser: Error: " + ex);
            }
            finally
            {
                // The database is closed whether or not the queries succeed.
                if (db != null && db.isOpen()) DatabaseManager.getInstance().closeDatabase();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            //If user is present in DB
            if (count > 0)
            {
                // With an existing user, the keep-or-delete dialog decides the next step.
                loginAsGuest(isGuestUser, userLanguage);
            }
            else
            {
                // With an empty User table, the route depends on the saved label: the guest label
                // opens the guest GDPR dialog, and the log-in label opens the same dialog with the
                // same arguments.
                if (clickedOn.equals(btn_guest_user.getText().toString()))
                    startPersonalInfoScreen();
                else if (clickedOn.equals(btn_login.getText().toString()))
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("isComingFrom", "ContWithoutGuest");
                    gdprDialog.setArguments(bundle);
                    gdprDialog.setCancelable(false);
                    gdprDialog.show(getSupportFragmentManager(), TAG, true);
                }
            }
        }
    }

    /**
     * This class is used to delete user and user dependencies from DB.
     * When user clicked on delete button.
     */
    private class DeletionTask extends SHCThreading<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        {
            //progress handler
            if (progressDialog == null)
                progressDialog = new SHCProgressDialog();

            // The show is skipped when the fragment is already showing or added, so a second run
            // does not add it twice.
            if (!progressDialog.isShowing() && !progressDialog.isAdded())
            {
                progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), TAG, true);
            }
        }

        @Override
        public Void doInBackground(Void... params)
        {
            //delete the user
            userDataHelper.deleteUser(Constants.USER_ID,WelcomeScreenNew.this);
            //Delete the tokens of current user
            synchronizationPreferences.removeValue("AccessToken_" + Constants.USER_ID);
            synchronizationPreferences.removeValue("SyncIntervalTime_" + Constants.USER_ID);

            AccessToken accessToken = new AccessToken();
            accessToken.setPdfExportStatisticsDate(WelcomeScreenNew.this);
            //Set the user details to default values
            Constants.EMAIL_ID = "";
            Constants.USER_ID = 0;
            Constants.PASSWORD = "";
            Constants.FIRST_NAME = "";
            Constants.LAST_NAME = "";
            Constants.DOB = "";
            Constants.HeightCM = 0;
            Constants.HeightFeet = 0;
            Constants.HeightInch = 0;
            Constants.IS_CLOUD = false;
            // Unlike DeleteExistingUserTask, this task also clears the guest flag; the route
            // chosen in onPostExecute sets it again.
            Constants.IS_GUEST = false;
            Constants.Gender = 0;
            Constants.BiologicalGender = 0;
            Constants.FINAL_IDENTIFIER = "";
            Constants.APP_DEVICE_ID = null;
            //Reset the baby device attributes
            Constants.BM75DeviceConfiguration = null;
            Constants.SBM67DeviceConfiguration = null;
            Constants.SBM37DeviceConfiguration = null;
            Constants.SBC53DeviceConfiguration = null;
            Constants.GL50DeviceConfiguration = null;
            // Some device configurations are set to null and others to fresh empty objects, so
            // code reading those fields finds non-null values.
            Constants.BF800DeviceConfiguration = new DeviceClientRelationship();
            Constants.currentBm75User = null;
            Constants.currentSBM67User = null;
            Constants.currentSBM37User = null;
            Constants.currentSBC53User = null;
            Constants.currentBF800User = null;
            Constants.currentBF800User = new DeviceClientDetails();
            Constants.currentUserActivitySensorSettings = null;
            Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
            //Get the all device classes
            ArrayList<String> deviceClasses = commonDataHelper.getDeviceClasses();
            SharedPreferences.Editor localeClassEditor = deviceClassSharedPreferences.edit();

            //Reset the flags and order of all device classes
            for (String deviceClass : deviceClasses)
            {
                localeClassEditor.putBoolean(deviceClass, true);
            }
            // Keys "0" to "4" get the values 1 to 5, for example key "2" gets 3, which restores
            // the default order.
            localeClassEditor.putInt("0", 1);
            localeClassEditor.putInt("1", 2);
            localeClassEditor.putInt("2", 3);
            localeClassEditor.putInt("3", 4);
            localeClassEditor.putInt("4", 5);
            //set the editor
            localeClassEditor.commit();
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            //dismiss the progress dialog
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            //If user clicked on  Guest button
            if (clickedOn.equals(btn_guest_user.getText().toString()))
                startPersonalInfoScreen();
            else if (clickedOn.equals(btn_login.getText().toString()))
                startLogInScreenNew();
            else if (clickedOn.equals(btn_signup.getText().toString()))
                startEmailInfoScreenNew();
        }
    }

    /**
     * This class is used to delete the existing user and its dependencies from DB,
     * clear the related preferences and reset the bluetooth state.
     */
    private class DeleteExistingUserTask extends SHCThreading<Integer, Void, Integer>
    {

        /**
         * Takes one integer that is passed through to onPostExecute as the route code;
         * loginAsGuest passes 1.
         */
        @Override
        public Integer doInBackground(Integer... params)
        {
            //delete the user
            userDataHelper.deleteUser(Constants.USER_ID,WelcomeScreenNew.this);
            //Delete the tokens of current user
            synchronizationPreferences.removeValue("AccessToken_" + Constants.USER_ID);
            synchronizationPreferences.removeValue("SyncIntervalTime_" + Constants.USER_ID);

            //Delete system saved authentication parameters for device pairing
            SharedPreferences.Editor editor = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE).edit();
            // Pairing parameters, scale battery status and device info are cleared in full; the
            // DevicePreference file is the one DeletionTask only resets.
            editor.clear().apply();
            //Delete the scale batteries status from SharedPreferences
            editor = getSharedPreferences("ScaleBatteriesPreferences", MODE_PRIVATE).edit();
            editor.clear().apply();
            //Delete the scale device info from SharedPreferences
            editor = getSharedPreferences("DevicePreference", MODE_PRIVATE).edit();
            editor.clear().apply();

            AccessToken accessToken = new AccessToken();
            // Called with this activity as context, as in DeletionTask.
            accessToken.setPdfExportStatisticsDate(WelcomeScreenNew.this);

            //Set the user details to default values
            Constants.EMAIL_ID = "";
            // The same profile reset as in DeletionTask, except that IS_GUEST is left as it is, so
            // guest mode set by the click stays on.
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
            Constants.BiologicalGender = 0;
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

            //remove the bluetooth device details from the system memory for device pairing
            BleApi mBleApi;
            // Disconnects any connected device and clears the trusted list, so a new user starts
            // with no paired devices.
            try
            {
                mBleApi = BleApi.getInstance(WelcomeScreenNew.this);
                mBleApi.disconnectDevice();
                mBleApi.forceDisconnect();
                //Clear the trusted devices list
                mBleApi.clearTrustedList();
            }
            catch (BleNotEnableException ex)
            {
                // With Bluetooth disabled or unsupported, the error is logged and the reset of the
                // remaining state goes on.
                log.error(TAG + " DeleteExistingUserTask: BleNotEnableException: " + ex);
            }
            catch (BleNotSupportedException ex)
            {
                log.error(TAG + " DeleteExistingUserTask: BleNotSupportedException: " + ex);
            }

            //Clear the weight values
            Constants.currentUserWeightSettings = null;
            // Weight settings, the current device id, the scale configurations and the connection
            // flags go back to empty or false defaults.
            Constants.currentUserWeightSettings = new WeightSettings();
            Constants.currentDeviceId = 0;
            Constants.BF800DeviceConfiguration = new DeviceClientRelationship();
            Constants.currentBF800User = new DeviceClientDetails();
            BleConstants.mIsScaleConnected = false;
            Constants.isBluetoothDevicesAdded = false;
            Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
            Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
            Constants.isNfcDevicesAdded = false;
            BleConstants.mIsDeviceConnected = false;
            // Returns the route code it was given, so a run started with 1 ends with 1 in
            // onPostExecute.
            return params[0];
        }

        @Override
        public void onPreExecute()
        { //do nothing
        }

        /**
         * Code 1 opens the guest GDPR dialog and code 3 opens the login screen; any other code
         * leaves the user on this screen.
         */
        @Override
        public void onPostExecute(Integer result)
        {
            //Log in as guest user
            if (result == 1)
                startPersonalInfoScreen();
            else if (result == 3) startLogInScreenNew();
        }
    }

    /**
     * This class is used to update the user last active status in DB.
     * When user clicked on no button.
     */
    private class UpdateUserTask extends SHCThreading<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        { /*Do Nothing*/
        }

        @Override
        public Void doInBackground(Void... params)
        {
            // Loads the profile into Constants first, then marks the user last active; each call
            // opens and closes the database itself.
            setDetails();
            updateUser();
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            // Routing happens only when the "pref" flag IS_APP_UPGRADE is false or missing; when
            // it is true, the user stays on this screen.
            if (!(getSharedPreferences("pref", MODE_PRIVATE).getBoolean("IS_APP_UPGRADE", false)))
            {
                // This read runs on the main thread inside onPostExecute.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                //Get the user details

                Cursor cursor = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
                cursor.moveToFirst();
                //start MainDashboard screen
                if (cursor != null)
                {
                    // IsGDPRAccepted equal to 1 opens the dashboard and finishes this screen; any
                    // other value shows the GDPR dialog for a logged-in guest.
                    int mIsGDPRAccepted = cursor.getInt(cursor.getColumnIndex("IsGDPRAccepted"));
                    if (mIsGDPRAccepted == 1)
                    {
                        Intent mainIntent = new Intent(WelcomeScreenNew.this, TabbedActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                    else
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("isComingFrom", "LoggedInGuestUser");
                        gdprDialog.setArguments(bundle);
                        gdprDialog.setCancelable(false);
                        gdprDialog.show(getSupportFragmentManager(), TAG, true);
                    }
                }
                // The cursor is closed here after the routing decision.
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
        }
    }

    /**
     * This method is used to show the GDPR dialog for registration.
     */
    private void startEmailInfoScreenNew()
    {
        // Clears guest mode and shows the GDPR dialog with "Registration", which the dialog uses
        // to tell which flow opened it.
        Constants.IS_GUEST = false;
        Bundle bundle = new Bundle();
        bundle.putString("isComingFrom", "Registration");
        gdprDialog.setArguments(bundle);
        gdprDialog.setCancelable(false);
        gdprDialog.show(getSupportFragmentManager(), TAG, true);
    }

    /**
     * This method is used to show the GDPR dialog for continuing as guest user.
     */
    private void startPersonalInfoScreen()
    {
        // Sets guest mode and shows the GDPR dialog with "ContWithoutGuest".
        Constants.IS_GUEST = true;
        Bundle bundle = new Bundle();
        bundle.putString("isComingFrom", "ContWithoutGuest");
        gdprDialog.setArguments(bundle);
        gdprDialog.setCancelable(false);
        gdprDialog.show(getSupportFragmentManager(), TAG, true);
    }

    /**
     * Sets the same flag and dialog arguments as startPersonalInfoScreen.
     */
    private void startAppTourGuestUserRegistration()
    {
        Constants.IS_GUEST = true;
        Bundle bundle = new Bundle();
        bundle.putString("isComingFrom", "ContWithoutGuest");
        gdprDialog.setArguments(bundle);
        gdprDialog.setCancelable(false);
        gdprDialog.show(getSupportFragmentManager(), TAG, true);
    }

    /**
     * This method is used to redirect the app to LogInScreenNew screen.
     */
    private void startLogInScreenNew()
    {
        // Clears guest mode, opens the login screen and finishes this one, so Back does not return
        // here.
        Constants.IS_GUEST = false;
        Intent intent = new Intent(WelcomeScreenNew.this, LogInScreenNew.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every finish of this screen, including the one after opening the dashboard, also sets
     * Constants.IS_NEW_TASK to true.
     */
    @Override
    public void finish()
    {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    /**
     * This method is used to display the guest user text underlined
     */
    private void setGuestUserTextUi()
    {
        // Wraps the localized label in <u> tags so Html.fromHtml shows it underlined, for example
        // "<u>Guest</u>"; the displayed text stays the plain label.
        String text = "<u>" + getResources().getString(R.string.Welcome_Btn_GuestUser) + "</u>";
        btn_guest_user.setText(Html.fromHtml(text));
    }
}
