/*
 * Collects gender, birth date and height, then creates the account, either locally for a guest or
 * through a web service followed by local storage and a first synchronization for a cloud user.
 * Most state passes through static fields of Constants, so call order matters: validation() fills
 * userBirthDate, the height dialog fills mCm or mFeet and mInch, and callWebService or
 * callUpdateSiteWebService turns them into the request. The registration tasks then copy the JSON
 * reply into User, Settings, activity, duration and glucose rows before setDetails copies it into
 * Constants. For a cloud user, Next leads through the terms dialog to CheckSyncVersion, then
 * UserOperationTask, which starts NewUserRegistrationTask or UpdateSiteUserRegistrationTask. For a
 * guest, GuestUserTask writes default rows, starting with insertUserDetails because every later
 * row needs Constants.USER_ID.
 */
package com.cydezo.healthcoach.registration;

import com.cydezo.authentication.registration.DeviceInfoListScreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails;
import com.obbetia.connect.healthmanager.core.json.PostUpdateRegistrationDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.core.webservices.PostUpdateRegistrationService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.healthcoach.apptour.AppTourIntroductionScreen;
import com.cydezo.healthcoach.more.AppTour;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity is its own click, date-set and date-cancel listener. One onClick serves the birth
 * date field, the height field and both navigation buttons, and onDateSet receives the day chosen
 * in DatePickerFragment.
 */
public class PersonalInfoScreen extends BaseActivity implements View.OnClickListener, OnDateSetListener, OnDateCancelListener {

    /**
     * The slf4j logger records normal registration steps through log.error as well as real
     * failures, so an error-level entry here does not always mean something went wrong.
     */
    private final Logger log = LoggerFactory.getLogger(PersonalInfoScreen.class);

    /**
     * Tag for android.util.Log calls; some steps log through both this tag and the slf4j logger
     * above.
     */
    private static final String TAG = PersonalInfoScreen.class.getSimpleName();
    /**
     * Device class ids written as DeviceClassId into the guest's duration rows: 1 for the two
     * blood pressure rows (Morning, Evening) and 2 for the four glucose rows.
     */
    private int BloodPressureClass = 1, BloodGlucoseClass = 2;

    /**
     * Bounds of the centimetre wheel. The feet and inch clamps in valueCMChange and
     * valueInchChange stay close to this range: 1 ft 4 in is 40.64 cm and 7 ft 3 in is 220.98 cm,
     * and valueChange turns the latter into exactly 220.
     */
    private static final int START_CM = 40;
    private static final int END_CM = 220;

    // Results of Synchronization.startSynchronization()
    private static final int SYNC_SUCCESSFUL = 0;
    /**
     * Both registration tasks compare the result of startSynchronization with these codes, and
     * only SYNC_SUCCESSFUL leads on; every other value, including one not listed here, ends in
     * ERROR.
     */
    private static final int INVALID_USER = 3;
    private static final int DELETED_USER = 4;
    private static final int USER_LOCKED = 5;
    private static final int USER_PASS_RESET = 7;

    /**
     * Read-only input fields whose text is the source of truth: the height dialog parses etHeight
     * when it opens, and the birth date is parsed back from etBirthDate whenever the picker opens
     * or a request is built.
     */
    private EditText etBirthDate, etHeight;
    /**
     * Previous and Next buttons; onClick tells them apart from the other views by view id.
     */
    private Button btnNext, btnPrev;

    /**
     * The unit the height dialog is in, and the unit whose stored text the request builders read.
     * valueChange switches it as soon as the unit wheel moves, and the dialog's Cancel resets it
     * from the text in etHeight.
     */
    private int heightPickerStatus = 1; // 1 for CM ; 2 for Ft,Inch

    /**
     * Height in inches, computed only while valueChange moves the dialog from centimetres to feet.
     */
    private float inchVal;
    /**
     * Heights that are actually sent. callWebService or callUpdateSiteWebService fills them from
     * mCm or mFeet and mInch just before the request map is built.
     */
    private int selectedCM = 0, selectedFeet = 0, selectedInch = 0;
    /**
     * Live wheel state while the height dialog is open. They carry the current height across unit
     * switches and are never sent or stored.
     */
    private int calculatedCM = 0, calculatedFeet = 0, calculatedInch = 0;

    /**
     * Buttons of the terms dialog, looked up again each time showTermsofUseDialog inflates its
     * layout.
     */
    private Button btnTermsConditions = null;
    private Button btnDataPrivacyPolicies = null;
    private Button btnCancel = null;
    private Button btnSignUp = null;

    /*Dialog to select height*/
    private Dialog alertDialog;
    /**
     * Centimetre labels built in onCreate. setInitialData takes the default height text from index
     * 130, which holds "170".
     */
    private String[] mCM;
    /**
     * Labels of the unit wheel: value 0 shows centimetres and value 1 feet, matching the 0 and 1
     * that valueChange tests.
     */
    private String[] mCmFeet = null;
    /**
     * Last height committed with the dialog's Set button, kept as text. mCm starts at 170, so a
     * user who never opens the dialog is sent 170 cm, the value setInitialData displays. mFeet and
     * mInch stay empty until Set is pressed in feet mode.
     */
    private String mCm = "170";
    private String mFeet = "";
    private String mInch = "";

    /**
     * Locale in language-country form, copied once from Constants.SystemLanguage. It drives the
     * date pattern, the picker locale, setSystemSettingsConstants and changeLocale.
     */
    private String deviceLocale = "";
    /**
     * Snapshot of the two field texts taken by validation(). The request builders and
     * insertUserDetails parse userBirthDate, so validation() must run before them.
     */
    private String userBirthDate = "", userHeight = "";

    /**
     * Wheels of the height dialog, replaced each time showHeightDialog builds a new dialog:
     * mCmFeetPicker holds centimetres or feet, mInchPicker the inches, and mCmInchPicker the unit.
     */
    private NumberPicker mCmFeetPicker = null;
    private NumberPicker mCmInchPicker = null;
    private NumberPicker mInchPicker = null;
    /**
     * Parsed replies of the create and update services. The content-value builders and the
     * setDetails methods read them, so the matching task's doInBackground must assign them first.
     */
    private PostCreateNewUserDetails newUserDetails;
    private PostUpdateRegistrationDetails updateDetails;
    /**
     * Body of the last web service reply. A call that throws leaves it unchanged, and the call
     * methods return it either way.
     */
    private String webResponse;
    /**
     * Intent that started the screen. Its EmailID, Password, FirstName, LastName and
     * isSubscribedForNewsLetters extras feed the create request and are passed on again when
     * returning to NameInfoScreen.
     */
    private Intent allInfo;
    /**
     * Shared by every task. UserOperationTask and both registration tasks show it only when it is
     * not already showing, so the dialog opened by CheckSyncVersion stays up until the
     * registration task dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept as a field so the button listeners and the dismiss listener created in
     * showTermsofUseDialog can close or reopen the dialog.
     */
    private AlertDialog alertBtnDialog = null;
    /**
     * Set when a link button opens the terms or privacy page. The dismiss listener then shows the
     * dialog once more and clears the flag.
     */
    private boolean isTermsOfUserClicked = false;
    /**
     * Created in onCreate and rebuilt in onResume if missing. commonDataHelper decides whether the
     * device locale is supported for the picker, and settingsDataHelper stores activity sensor
     * settings.
     */
    private CommonDataHelper commonDataHelper = null;
    private SettingsDataHelper settingsDataHelper = null;

    /**
     * Calendar edited by the date picker. onClick sets it from the field before showing
     * DatePickerFragment, and onDateSet writes the chosen day into it, so onDateSet relies on that
     * click having happened first.
     */
    private Calendar dobCalendar;

    /**
     * Value of the From extra. "WelcomeScreenNew", or no extra at all, makes Previous act as Back;
     * any other value rebuilds NameInfoScreen.
     */
    private String from = "";

    /**
     * Reads the intent and locale, builds the centimetre labels, wires the gender group and the
     * click listeners, then fills in the default birth date and height. setInitialData runs last
     * because it needs deviceLocale and mCM.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_screen);
        displayToolbar();

        // Must exist before showHeightDialog, which sizes the unit wheel from the length of this
        // array.
        mCmFeet = new String[]{getString(R.string.PersonalInfo_CentimeterUnit),
                getString(R.string.PersonalInfo_FeetUnit)};

        // Defaults to female, the value the female radio button sets, so a user who never touches
        // the gender group is still sent with a gender.
        Constants.Gender = Enumeration.Gender.Female.getGender();

        allInfo = getIntent();
        // May be null when the extra is missing; the Previous button treats null like
        // WelcomeScreenNew.
        from = allInfo.getStringExtra("From");

        etBirthDate = (EditText) this.findViewById(R.id.ed_dob);
        etHeight = (EditText) this.findViewById(R.id.ed_height);
        // Copied once. Later changes to Constants.SystemLanguage do not reach this screen's date
        // pattern or locale choices.
        deviceLocale = Constants.SystemLanguage;

        commonDataHelper = new CommonDataHelper(PersonalInfoScreen.this);
        settingsDataHelper = new SettingsDataHelper(PersonalInfoScreen.this);

        // One slot for each whole centimetre from START_CM to END_CM: 220 - 40 + 1 = 181 entries.
        mCM = new String[END_CM - START_CM + 1];
        // Entry index holds the label for START_CM + index, so index 0 reads "40" and index 130
        // reads "170".
        int i = START_CM, index = 0;
        while (i < mCM.length) {
            String value = String.valueOf(i);
            mCM[index] = value;
            i++;
            index++;
        }

        RadioGroup rdGroupGender = (RadioGroup) findViewById(R.id.rd_group_gender);

        // For selecting Gender
        rdGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rd_male:
                        Constants.Gender = Enumeration.Gender.Male.getGender();
                        break;
                    case R.id.rd_female:
                        Constants.Gender = Enumeration.Gender.Female.getGender();
                        break;
                }
            }
        });

        btnPrev = (Button) findViewById(R.id.btnPerPrev);
        btnNext = (Button) findViewById(R.id.btnPerNext);

        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        etBirthDate.setOnClickListener(this);
        etHeight.setOnClickListener(this);

        // TYPE_NULL keeps the soft keyboard away. Both fields change only through setInitialData,
        // the date picker and the height dialog.
        etBirthDate.setInputType(InputType.TYPE_NULL);
        etHeight.setInputType(InputType.TYPE_NULL);

        etBirthDate.requestFocus();

        setInitialData();
    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save label.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView info = (ImageView) toolbar.findViewById(R.id.ivInfo);
        info.setVisibility(View.GONE);
        TextView save = (TextView) toolbar.findViewById(R.id.tvSave);
        save.setVisibility(View.GONE);
    }

    /**
     * Turns the locale's short date pattern into a pattern with a four-digit year, keeping the
     * locale's field order and separator. For the short pattern M/d/yy the parts are M, d and yy:
     * the first becomes MM, the middle dd and the last yyyy, giving MM/dd/yyyy. The pattern
     * dd.MM.yy gives dd.MM.yyyy.
     */
    private String generateDateFormat() {
        String dateFormat = "";

        // Expects language-country form such as de-DE. Both parts build the Locale, so a value
        // without a hyphen has no second element and indexing it throws.
        String[] singleLanguage = deviceLocale.split("-");
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
                .getDateInstance(DateFormat.SHORT, new Locale(singleLanguage[0], singleLanguage[1]));
        String shortFormat = sdf.toPattern();
        // Spaces are removed so that a pattern such as d. M. yy becomes d.M.yy and splits into
        // exactly the three fields.
        shortFormat = shortFormat.replace(" ", "");
        Log.d(TAG, "Pattern :: " + shortFormat);
        boolean isDotFormat = false, isHyphenFormat = false;
        String separator = "/";

        // String.split takes a regular expression, so the dot has to be escaped. A pattern with
        // neither a dot nor a hyphen is split on slashes.
        if (shortFormat.indexOf('.') != -1) {
            isDotFormat = true;
            separator = "\\.";
        } else if (shortFormat.indexOf('-') != -1) {
            isHyphenFormat = true;
            separator = "-";
        } else {
            separator = "/";
        }

        // Elements 0 to 2 are read below, so the pattern must have exactly three separated fields
        // or indexing fails.
        String[] dateFormatArray = shortFormat.split(separator);

        // The first field is named yearString but may be any field. A y field of one or two
        // letters grows to four, and any other one-letter field is doubled by the later check, so
        // y becomes yyyy and M becomes MM.
        String yearString = dateFormatArray[0];
        if (yearString.contains("y") || yearString.contains("Y"))
            if (yearString.length() < 2)
                yearString += yearString + yearString + yearString;
            else if (yearString.length() < 3) {
                yearString += yearString;
            }
        if (yearString.length() < 2)
            yearString += yearString;

        // The middle field is only padded to two letters, so d becomes dd and MM stays as it is.
        String monthString = dateFormatArray[1];

        if (monthString.length() < 2)
            monthString += monthString;

        // The last field: a d field is padded to two letters, and any other field of one or two
        // letters is widened to four letters as a year, so yy becomes yyyy.
        String dayString = dateFormatArray[2];

        if (dayString.contains("d") || dayString.contains("D")) {
            if (dayString.length() < 2)
                dayString += dayString;
        } else if (dayString.length() < 2) {
            dayString += dayString + dayString + dayString;
        } else if (dayString.length() < 3) {
            dayString += dayString;
        }


        // Restores the literal separator, because the escaped dot used for splitting must not end
        // up in the pattern.
        if (isDotFormat) {
            separator = ".";
        } else if (isHyphenFormat) {
            separator = "-";
        } else {
            separator = "/";
        }

        // The fields are joined back in their original positions, so the locale's order is kept
        // despite the variable names.
        dateFormat = yearString + separator + monthString + separator + dayString;
        Log.d(TAG, "Result-> " + dateFormat);

        return dateFormat;
    }


    /*Default values of date format, DOB and Height */
    private void setInitialData() {

        Log.d(TAG, "DeviceLocale :: " + deviceLocale);
        // Hungarian and Bulgarian get fixed patterns; every other locale derives its pattern from
        // the platform's short format. Constants.DATE_FORMAT is then the one pattern used to show
        // and parse the birth date on this screen, until setDetails replaces it with the server's
        // value.
        if (deviceLocale.equals("hu-HU")) {
            Constants.DATE_FORMAT = "yyyy-MM-dd";
        } else if (deviceLocale.equals("bg-BG")) {
            Constants.DATE_FORMAT = "dd.MM.yyyy";
        } else {
            Constants.DATE_FORMAT = generateDateFormat();
        }
        Log.d(TAG, "DateFormat :: " + Constants.DATE_FORMAT);

        // A local calendar, not the dobCalendar field; the field stays null until the birth date
        // field is clicked.
        Calendar dobCalendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
        // The default birth date keeps today's day and month and lowers the year by 25.
        int birthYear = (dobCalendar.get(Calendar.YEAR) - 25);
        dobCalendar.set(Calendar.YEAR, birthYear);

        etBirthDate.setText(sdf.format(dobCalendar.getTime()));
        // mCM[130] is "170", the same default as mCm, so the shown height and the value that would
        // be sent agree until the dialog is used. The text must contain the centimetre display
        // unit, because showHeightDialog detects the unit by it.
        etHeight.setText(mCM[130] + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit));
    }

    /*Show Error Dialog*/
    @Override
    protected void showError(String message) {
        // Plain titled alert whose only button, OK, just dismisses it. Validation, network and
        // server failures on this screen all end here.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(getResources().getString(R.string.Alert_Header));
        mBuilder.setMessage(message);
        mBuilder.setNeutralButton(getResources().getString(R.string.Btn_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();

    }

    /*This Method is used for Validating user inserted data*/
    private boolean validation() {
        // Collects a label for every empty field so a single alert lists all that is missing. It
        // also saves both texts in userBirthDate and userHeight, which later steps parse.
        boolean isValidate = true;
        String warning = "";

        userBirthDate = etBirthDate.getText().toString();
        userHeight = etHeight.getText().toString();

        if (userBirthDate.length() == 0) {
            isValidate = false;
            // The birth date label ends with a line break, so both missing labels appear on
            // separate lines under the required-field message.
            warning = getString(R.string.PersonalInfo_Lbl_BirthDate) + "\n";
        }
        if (userHeight.length() == 0) {
            isValidate = false;
            warning += getString(R.string.PersonalInfo_Lbl_Height);
        }

        // Nothing is started when a field is empty; the user sees the alert and stays on this
        // screen.
        if (!isValidate) {
            showError(getString(R.string.Validations_RequireFieldMessage) + "\n" + warning);
        }
        return isValidate;
    }

    /*OnClick method for all UI controls*/
    @Override
    public void onClick(View v) {

        // The date branch is a separate if, while height and the two buttons form one else-if
        // chain. Each click matches a single view id, so only one branch runs.
        if (v.getId() == etBirthDate.getId()) {
            etBirthDate.setError(null);
            // The app locale is switched before the fragment is created, so the picker's month and
            // day names follow getLocaleForDatePicker.
            changeLocaleDatePicker();

            // The picker opens on the date currently shown, parsed with the same
            // Constants.DATE_FORMAT that displayed it; an empty field opens it on today.
            if (etBirthDate.getText().toString().length() != 0) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                    Date date = simpleDateFormat.parse(etBirthDate.getText().toString());
                    dobCalendar = Calendar.getInstance();
                    dobCalendar.setTime(date);
                } catch (Exception e) {
                    Log.e(TAG, "showDatePickerDialog()", e);
                    log.error("showDatePickerDialog() - ", e);
                }
            } else {
                dobCalendar = Calendar.getInstance();
            }
            int yearValue = dobCalendar.get(Calendar.YEAR);
            int monthValue = dobCalendar.get(Calendar.MONTH);
            int dayValue = dobCalendar.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH is zero-based; the same numbering comes back as monthOfYear and is
            // passed unchanged to dobCalendar.set in onDateSet.
            Bundle mBundle = new Bundle();
            mBundle.putInt("Year", yearValue);
            mBundle.putInt("Month", monthValue);
            mBundle.putInt("Day", dayValue);

            DialogFragment datePickerDialog = new DatePickerFragment();
            datePickerDialog.setArguments(mBundle);
            datePickerDialog.show(getFragmentManager(), "datePicker");
        }

        if (v.getId() == etHeight.getId()) {
            etHeight.setError(null);
            showHeightDialog();
        } else if (v.getId() == btnNext.getId()) {
            if (validation()) {
                // Constants.IS_GUEST picks the path. insertUserDetails sets it to true for a
                // guest, and the registration tasks set it to false once the cloud user's rows are
                // stored.
                if (Constants.IS_GUEST) {
                    log.error("Register As Guest User");
                    new GuestUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    boolean isNetConnected = haveInternet();

                    if (isNetConnected) {
                        log.error("Register As Cloud User");
                        showTermsofUseDialog();
                    } else {
                        showError(getResources().getString(R.string.Warning_NoInternet));
                    }
                }
            }
        } else if (v.getId() == btnPrev.getId()) {
            // Previous: a guest returns to WelcomeScreenNew and this screen finishes. A cloud user
            // goes back, or is sent to NameInfoScreen with the same name, email, password and
            // newsletter extras this screen received.
            if (Constants.IS_GUEST) {
                Intent intent = new Intent(PersonalInfoScreen.this, WelcomeScreenNew.class);
                startActivity(intent);
                finish();
            } else {
                if (from != null) {
                    if (from.equals("WelcomeScreenNew")) {
                        super.onBackPressed();
                    } else {
                        Intent mIntent = new Intent(PersonalInfoScreen.this, NameInfoScreen.class);
                        mIntent.putExtra("EmailID", allInfo.getStringExtra("EmailID"));
                        mIntent.putExtra("Password", allInfo.getStringExtra("Password"));

                        mIntent.putExtra("FirstName", allInfo.getStringExtra("FirstName"));
                        mIntent.putExtra("LastName", allInfo.getStringExtra("LastName"));
                        mIntent.putExtra("isSubscribedForNewsLetters", allInfo.getBooleanExtra("isSubscribedForNewsLetters", false));

                        startActivity(mIntent);
                        finish();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Applies the locale chosen by getLocaleForDatePicker to the app through Utilities.setLocale.
     */
    private void changeLocaleDatePicker() {
        Locale language = getLocaleForDatePicker();

        Utilities.setLocale(language, PersonalInfoScreen.this);
    }

    /**
     * Insert Guest User Data in Local DB
     */
    private boolean insertGuestUserData() {
        // Runs all five inserts even when an earlier one fails, and reports success only when none
        // of them returned -1. insertUserDetails must come first because it sets
        // Constants.USER_ID. insertSystemSettingDetails must come before the glucose and duration
        // inserts because it sets Constants.GLOBAL_TIME, which those rows copy.
        log.error("Guest User Details Insertion Start");

        int userResult = insertUserDetails();
        int systemSettingsResult = insertSystemSettingDetails();
        int glucoseSettingsResult = insertGlucoseSettingsDetails();
        int activitySensorSettingsResult = insertActivitySensorSettingsForGuest();
        int deviceClassDurationResult = insertDeviceClassDurationSettingsDetails();

        log.error("Guest User Details Insertion Finish");
        return userResult != -1 && systemSettingsResult != -1 && glucoseSettingsResult != -1
                && activitySensorSettingsResult != -1 && deviceClassDurationResult != -1;
    }

    /**
     * Picks the app language after guest sign-up. It uses the device locale when LookupDetails
     * lists it for the current configuration culture, and otherwise the Language stored in the
     * user's Settings row. updateLanguage then saves and queues the choice, and
     * Utilities.setLocale applies it.
     */
    private void changeLocale() {
        SQLiteDatabase dbDatabase = DatabaseManager.getInstance().openDatabase();

        String serverLanguage = "";
        // Only the first row's Language is used; no row leaves serverLanguage empty.
        Cursor cursor = dbDatabase.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null);
        int count = cursor.getCount();
        if (count != 0)
            if (cursor.moveToFirst()) {
                serverLanguage = cursor.getString(cursor.getColumnIndex("Language"));
            }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // Case-insensitive comparison; the first equal entry wins and the loop stops there.
        ArrayList<String> systemSupportedLanguage = getLanguageValue();
        String proposedDeviceLanguage = "";
        for (int i = 0; i < systemSupportedLanguage.size(); i++) {
            if (systemSupportedLanguage.get(i)
                    .equalsIgnoreCase(deviceLocale)) {
                proposedDeviceLanguage = deviceLocale;
                break;
            }
        }

        if (!proposedDeviceLanguage.equals(""))
            Constants.LANGUAGE = proposedDeviceLanguage;
        else
            Constants.LANGUAGE = serverLanguage;

        // Saves the chosen language to Settings and queues it for synchronization, then switches
        // the running app to it.
        updateLanguage(Constants.LANGUAGE);
        Utilities.setLocale(Constants.LANGUAGE, PersonalInfoScreen.this);
    }

    /**
     * Updates the language in the current user's settings and queues the change for synchronization.
     */

    private void updateLanguage(String Language) {
        // Sets the Language column of the current user's Settings row, stamps UpdatedDate in
        // device time and GlobalTime in UTC, and rewrites UpdatedSource. Constants.LANGUAGE is set
        // even when no row exists, and languageManageHistory runs afterwards in both cases.
        SQLiteDatabase dbDatabase = DatabaseManager.getInstance().openDatabase();
        String query = "Select * from Settings Where UserId=" + Constants.USER_ID;
        Cursor cursor = dbDatabase.rawQuery(query, null);
        int count = cursor.getCount();

        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The update is applied only when the user already has a Settings row.
        if (count != 0 & cursor.moveToFirst()) {
            String source = cursor.getString(cursor.getColumnIndex("Source"));

            // Keeps the part of Source from SET onward, the tag and record number that
            // insertSystemSettingDetails wrote, and puts the current app type, version and device
            // id in front of it. The stored Source must contain SET, because indexOf would
            // otherwise return -1 and substring would throw.
            source = source.substring(source.indexOf("SET"), source.length());
            source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source;

            ContentValues values = new ContentValues();
            values.put("Language", Language);

            // UpdatedDate uses the device time zone, while GlobalTime below uses the UTC
            // formatter; both record the same instant in the same text pattern.
            String updateDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE))
                    .format(date);
            values.put("UpdatedDate", updateDate);

            values.put("GlobalTime", formatter.format(date));
            values.put("UpdatedSource", source);

            dbDatabase.update("Settings", values, "UserId=" + Constants.USER_ID,
                    null);
        }

        Constants.LANGUAGE = Language;

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        languageManageHistory();
    }

    /**
     * Serializes the user's Settings row with Utilities.getJSONString and adds it as a new
     * SynchronizationQueue row, together with the user id and the table name Settings. Every call
     * adds one more row.
     */
    private void languageManageHistory() {
        SQLiteDatabase dbDatabase = DatabaseManager.getInstance().openDatabase();

        String query = "Select * from Settings Where UserId=" + Constants.USER_ID;

        Cursor cursor = dbDatabase.rawQuery(query, null);
        String jsonString = Utilities.getJSONString(PersonalInfoScreen.this, cursor);

        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("TableName", "Settings");
        values.put("RecordData", jsonString);
        dbDatabase.insert("SynchronizationQueue", null, values);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the Value column of non-deleted LookupDetails rows with LookupMasterId 9 whose
     * Culture matches the current configuration locale ignoring case, ordered by Sequence. The
     * platform writes the locale with an underscore, so en_US is rewritten to en-US before the
     * comparison.
     */
    private ArrayList<String> getLanguageValue() {
        ArrayList<String> LanguageList = new ArrayList<String>();
        Configuration configuration = getResources().getConfiguration();
        String culture = configuration.locale.toString();
        culture = culture.replace("_", "-");

        SQLiteDatabase dbDatabase = DatabaseManager.getInstance().openDatabase();
        String selectedColumn = "Value", selection = "LookupMasterId=9 AND IsDeleted=0" + " AND UPPER(Culture)=UPPER('" + culture + "')";

        Cursor cSearchCursor = dbDatabase.query("LookupDetails", new String[]{selectedColumn}, selection,
                null, null, null, "Sequence ASC");

        // Rows are read only when the query returned any; an empty result gives an empty list,
        // which makes changeLocale fall back to the stored language.
        if (cSearchCursor.getCount() > 0) {
            cSearchCursor.moveToFirst();
            do {
                LanguageList.add(cSearchCursor.getString(cSearchCursor.getColumnIndex("Value")));
            } while (cSearchCursor.moveToNext());
        }

        cSearchCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return LanguageList;
    }

    /*This method is used for calling User web service*/
    private String callUpdateSiteWebService() {
        // setSystemSettingsConstants runs first because the request's Settings map and culture
        // come from Constants. The committed height is then turned into all three units by
        // truncation: 5 ft 7 in is 67 in, and 67 × 2.54 = 170.18 is sent as 170 cm; 170 cm gives 5
        // ft and 170 / 2.54 − 60 = 6.93, sent as 6 in.
        setSystemSettingsConstants();

        if (heightPickerStatus == 2)//Ft-Inch
        {
            selectedFeet = Integer.parseInt(mFeet);
            selectedInch = Integer.parseInt(mInch);
            int selectedFeetInch = ((selectedFeet * 12) + selectedInch);
            selectedCM = (int) (selectedFeetInch * 2.54);
        } else if (heightPickerStatus == 1)//CM
        {
            selectedCM = Integer.parseInt(mCm);
            selectedFeet = (int) (selectedCM / 30.48);
            selectedInch = (int) ((selectedCM / 2.54) - (selectedFeet * 12));
        }

        PostUpdateRegistrationService service = new PostUpdateRegistrationService();
        // Update endpoint; UpdateSiteUserRegistrationTask parses its reply as
        // PostUpdateRegistrationDetails.
        String postURL = "https://sync.registration-api.example/BHMCWebAPI/User/PostUpdateRegistrationDetails/";
        try {
            // An IOException is only printed, and the method then returns the previous
            // webResponse, which is null before any call has succeeded.
            webResponse = service.callWebErvice(postURL, getUpdateSiteUserInfoMap());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return webResponse;
    }

    /**
     * Builds the update request from Constants for identity and credentials, plus this screen's
     * gender, birth date and heights. The birth date is parsed from userBirthDate with
     * Constants.DATE_FORMAT and resent in year-month-day form.
     */
    private Map<Object, Object> getUpdateSiteUserInfoMap() {
        Map<Object, Object> mPostWeatherMap = new HashMap<Object, Object>();
        Date mDob = null;
        String screenDob = "";

        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        try {
            mDob = sdf.parse(userBirthDate);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        // mDob stays null when parsing fails, and formatting null then throws; the exception
        // reaches the task's catch, which returns ERROR.
        screenDob = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(mDob);

        mPostWeatherMap.put("Email", Constants.EMAIL_ID);
        // Email, password and names come from Constants here, whereas the create request takes
        // them from the starting intent.
        mPostWeatherMap.put("Password", Constants.PASSWORD);

        mPostWeatherMap.put("FirstName", Constants.FIRST_NAME);
        mPostWeatherMap.put("LastName", Constants.LAST_NAME);

        mPostWeatherMap.put("Gender", Constants.Gender);
        mPostWeatherMap.put("DOB", screenDob);

        mPostWeatherMap.put("HeightCm", selectedCM);
        mPostWeatherMap.put("HeightFeet", selectedFeet);
        mPostWeatherMap.put("HeightInch", selectedInch);
        mPostWeatherMap.put("UserLevel", "Advanced");
        mPostWeatherMap.put("IsCreateFromIPhone", true);
        mPostWeatherMap.put("Source", Constants.APP_TYPE_AND_VERSION);
        mPostWeatherMap.put("KeyIdentifier", Constants.KEY_IDENTIFIER);
        // The nested Settings map and culture carry the values setSystemSettingsConstants has just
        // written.
        mPostWeatherMap.put("Settings", getSystemSettingsMap());
        mPostWeatherMap.put("culture", Constants.LANGUAGE);

        return mPostWeatherMap;
    }

    /**
     * Settings part shared by both request maps. TIME_FORMAT, METRIC_FORMAT and LANGUAGE come from
     * setSystemSettingsConstants, and DATE_FORMAT from setInitialData.
     */
    private Map<String, String> getSystemSettingsMap() {
        Map<String, String> mSystemSettingsMap = new HashMap<String, String>();
        mSystemSettingsMap.put("TimeFormat", Constants.TIME_FORMAT);
        mSystemSettingsMap.put("DateFormat", Constants.DATE_FORMAT);
        mSystemSettingsMap.put("MetricFormat", Constants.METRIC_FORMAT);
        mSystemSettingsMap.put("Language", Constants.LANGUAGE);
        return mSystemSettingsMap;
    }

    /*This method is used for calling User web service*/
    private String callWebService() throws IOException {
        // Same unit conversion as callUpdateSiteWebService, but rounded, and the results are also
        // copied into Constants.HeightCM, HeightFeet and HeightInch, which
        // insertActivitySensorSettings later uses for the stride. 5 ft 7 in gives 170.18, rounded
        // to 170 cm; 170 cm gives 5 ft and round(6.93) = 7 in.
        setSystemSettingsConstants();

        if (heightPickerStatus == 2)//Ft-Inch
        {
            selectedFeet = Integer.parseInt(mFeet);
            selectedInch = Integer.parseInt(mInch);
            int selectedFeetInch = ((selectedFeet * 12) + selectedInch);
            selectedCM = (int) Math.round((double) selectedFeetInch * 2.54);
            Constants.HeightCM = selectedCM;
            Constants.HeightFeet = selectedFeet;
            Constants.HeightInch = selectedInch;
        } else if (heightPickerStatus == 1)//CM
        {
            selectedCM = Integer.parseInt(mCm);
            selectedFeet = (int) (selectedCM / 30.48);
            selectedInch = (int) Math.round((selectedCM / 2.54) - (selectedFeet * 12));
            Constants.HeightCM = selectedCM;
            Constants.HeightFeet = selectedFeet;
            Constants.HeightInch = selectedInch;
        } else {
            Constants.HeightCM = Integer.parseInt(mCm);
            Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
            Constants.HeightInch = (int) Math.round((Constants.HeightCM / 2.54) - (Constants.HeightFeet * 12));
            selectedCM = Constants.HeightCM;
            selectedFeet = Constants.HeightFeet;
            selectedInch = Constants.HeightInch;
        }

        PostCreateNewUserService service = new PostCreateNewUserService();
        String postURL = "https://sync.registration-api.example/BHMCWebAPI/User/PostCreateNewUser/";

        try {
            log.error("Call Webservice PostCreateNewUser");
            // Any exception is printed and webResponse returned unchanged; a null reply makes Gson
            // return null, which NewUserRegistrationTask turns into ERROR.
            webResponse = service.callWebErvice(postURL, getNewUserInfoMap());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return webResponse;
    }

    /**
     * Builds the create request: email, password, names and the newsletter choice come from the
     * starting intent, the rest from this screen and Constants. GDPR acceptance is sent as
     * accepted now on the Android platform, and ReceiveNewsLettersGlobalTime is the same moment
     * formatted in UTC.
     */
    private Map<Object, Object> getNewUserInfoMap() {
        Map<Object, Object> mPostWeatherMap = new HashMap<Object, Object>();
        Date mDob = null;
        String screenDob = "", globalTime = "";

        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        try {
            mDob = sdf.parse(userBirthDate);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"
                , Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.format(date);

        globalTime = formatter.format(date);
        screenDob = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(mDob);

        mPostWeatherMap.put("Email", allInfo.getStringExtra("EmailID"));
        mPostWeatherMap.put("Password", allInfo.getStringExtra("Password"));

        mPostWeatherMap.put("FirstName", allInfo.getStringExtra("FirstName"));
        mPostWeatherMap.put("LastName", allInfo.getStringExtra("LastName"));
        // The newsletter flag defaults to false when the extra is missing.
        mPostWeatherMap.put("IsReceiveNewsLetters", allInfo.getBooleanExtra("isSubscribedForNewsLetters", false));

        mPostWeatherMap.put("Gender", Constants.Gender);
        mPostWeatherMap.put("DOB", screenDob);

        mPostWeatherMap.put("HeightCm", selectedCM);
        mPostWeatherMap.put("HeightFeet", selectedFeet);
        mPostWeatherMap.put("HeightInch", selectedInch);
        mPostWeatherMap.put("UserLevel", "Advanced");
        mPostWeatherMap.put("Source", Constants.APP_TYPE_AND_VERSION);
        // KeyIdentifier is null for a new user, whereas the update request sends
        // Constants.KEY_IDENTIFIER.
        mPostWeatherMap.put("KeyIdentifier", null);
        mPostWeatherMap.put("Settings", getSystemSettingsMap());
        mPostWeatherMap.put("IsCreateFromIPhone", true);
        mPostWeatherMap.put("culture", Constants.LANGUAGE);
        mPostWeatherMap.put("IsGDPRAccepted", 1);
        mPostWeatherMap.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(date));
        mPostWeatherMap.put("GDPRAcceptedPlatform", "ANDROID");
        mPostWeatherMap.put("ReceiveNewsLettersGlobalTime", globalTime);
        mPostWeatherMap.put("isDoubleOptInNewsletter", 1);

        return mPostWeatherMap;
    }

    /*Copies the registration response of a new user into the global constants.*/
    private void setDetails() throws ParseException {

        // Runs after the rows are stored and replaces values this screen computed, such as the
        // heights, DATE_FORMAT and LANGUAGE, with the reply's, so from here on Constants reflect
        // the server rather than the screen's input.
        Constants.FIRST_NAME = newUserDetails.getFirstName();
        Constants.LAST_NAME = newUserDetails.getLastName();
        updateConstantDOB("setDetails", newUserDetails.getDOB());

        /*Fall back to the entered birth date when the response has no DOB*/
        if(TextUtils.isEmpty(Constants.DOB)) {
            try {
                // The field is still parsed with this screen's pattern, because
                // Constants.DATE_FORMAT is replaced by the server's value only further down.
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT,
                        Locale.getDefault());
                updateConstantDOB("setDetails 2",
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                Locale.getDefault()).format(sdf.parse(etBirthDate.getText()
                        .toString())));
            } catch (Exception e)
            {
                log.error(TAG + " setDetails: error- " + e.getMessage());
            }
        }

        Constants.Gender = newUserDetails.getGender();
        Constants.EMAIL_ID = newUserDetails.getEmail();
        Constants.PASSWORD = newUserDetails.getPassword();
        Constants.FINAL_IDENTIFIER = newUserDetails.getFinalIdentifier();

        // Heights from the reply replace the ones callWebService stored.
        Constants.HeightCM = newUserDetails.getHeightCm();
        Constants.HeightFeet = newUserDetails.getHeightFeet();
        Constants.HeightInch = newUserDetails.getHeightInch();

        Constants.LANGUAGE = newUserDetails.getSettings().getLanguage();
        Constants.METRIC_FORMAT = newUserDetails.getSettings().getMetricFormat();
        Constants.DATE_FORMAT = newUserDetails.getSettings().getDateFormat();
        Constants.TIME_FORMAT = newUserDetails.getSettings().getTimeFormat();

        // Both glucose ranges, mg/dL and mmol/L, are taken from the reply and converted with
        // Float.valueOf.
        Constants.TargetStartValue_mgdl = Float.valueOf(newUserDetails.getGlucoseSettings().getTargetStartValue_mgdl());
        Constants.TargetEndValue_mgdl = Float.valueOf(newUserDetails.getGlucoseSettings().getTargetEndValue_mgdl());
        Constants.TargetStartValue_mmol = Float.valueOf(newUserDetails.getGlucoseSettings().getTargetStartValue_mmol());
        Constants.TargetEndValue_mmol = Float.valueOf(newUserDetails.getGlucoseSettings().getTargetEndValue_mmol());

        Constants.APP_DEVICE_ID = newUserDetails.getDeviceId();

        // Email and salt go into the LogInUserDetails preferences; commit writes them
        // synchronously before the method returns.
        SharedPreferences.Editor editor = getSharedPreferences("LogInUserDetails",
                MODE_PRIVATE).edit();
        editor.putString("E-Mail", newUserDetails.getEmail());
        editor.putString("Salt", newUserDetails.getSalt());
        editor.commit();
    }

    /**
     * Same copy as setDetails for the update reply, except that the device id comes from
     * getSourceDeviceID. The fallback birth date again uses this screen's pattern, because the
     * server's DATE_FORMAT is applied only below it.
     */
    private void setDetailsForUpdateSiteUser() throws ParseException {
        Constants.FIRST_NAME = updateDetails.getFirstName();
        Constants.LAST_NAME = updateDetails.getLastName();
        updateConstantDOB("setDetailsForUpdateSiteUser", updateDetails.getDOB());
        if(TextUtils.isEmpty(Constants.DOB)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT,
                        Locale.getDefault());
                updateConstantDOB("setDetailsForUpdateSiteUser 2",
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                Locale.getDefault()).format(sdf.parse(etBirthDate.getText().toString())));
            } catch (Exception e) {
                log.error(TAG + " setDetailsForUpdateSiteUser: error- " + e.getMessage());
            }
        }
        Constants.Gender = updateDetails.getGender();
        Constants.EMAIL_ID = updateDetails.getEmail();
        Constants.PASSWORD = updateDetails.getPassword();
        Constants.FINAL_IDENTIFIER = updateDetails.getFinalIdentifier();

        Constants.HeightCM = updateDetails.getHeightCm();
        Constants.HeightFeet = updateDetails.getHeightFeet();
        Constants.HeightInch = updateDetails.getHeightInch();

        Constants.LANGUAGE = updateDetails.getSettings().getLanguage();
        Constants.METRIC_FORMAT = updateDetails.getSettings().getMetricFormat();
        Constants.DATE_FORMAT = updateDetails.getSettings().getDateFormat();
        Constants.TIME_FORMAT = updateDetails.getSettings().getTimeFormat();

        Constants.TargetStartValue_mgdl = Float.valueOf(updateDetails.getGlucoseSettings().getTargetStartValue_mgdl());
        Constants.TargetEndValue_mgdl = Float.valueOf(updateDetails.getGlucoseSettings().getTargetEndValue_mgdl());
        Constants.TargetStartValue_mmol = Float.valueOf(updateDetails.getGlucoseSettings().getTargetStartValue_mmol());
        Constants.TargetEndValue_mmol = Float.valueOf(updateDetails.getGlucoseSettings().getTargetEndValue_mmol());

        Constants.APP_DEVICE_ID = updateDetails.getSourceDeviceID();
        SharedPreferences.Editor editor = getSharedPreferences("LogInUserDetails",
                MODE_PRIVATE).edit();
        editor.putString("E-Mail", updateDetails.getEmail());
        editor.putString("Salt", updateDetails.getSalt());
        editor.commit();
    }

    /*Set Date of Birth in a variable*/
    private void setDOB() throws ParseException {
        // Builds Constants.DOB in the millisecond pattern from the reply's DOB, or from the field
        // text when the reply's value does not parse as yyyy-MM-dd'T'HH:mm:ss. If both fail, the
        // method returns and Constants.DOB keeps its earlier value.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat createdDateSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());

        Date dateHolder = null;

        try {
            dateHolder = createdDateSdf.parse(newUserDetails.getDOB());

        } catch (Exception e) {
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
            try {
                dateHolder = sdf.parse(etBirthDate.getText().toString());

            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }

        try {
            // Clear the time part of the birth date
            cal.setTime(dateHolder);
            cal.set(Calendar.HOUR, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            cal.set(Calendar.MILLISECOND, 00);

            Date date = new Date(cal.getTimeInMillis());
            Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                    .format(date);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as setDOB, reading the update reply's DOB.
     */
    private void setDOBForUpdateSiteUser() throws ParseException {
        SimpleDateFormat createdDateSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());
        Date dateHolder = null;

        try {
            dateHolder = createdDateSdf.parse(updateDetails.getDOB());
        } catch (Exception e) {
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
            try {
                dateHolder = sdf.parse(etBirthDate.getText().toString());

            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        try {
            Calendar cal = Calendar.getInstance();
            // Clear the time part of the birth date
            cal.setTime(dateHolder);
            cal.set(Calendar.HOUR, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            cal.set(Calendar.MILLISECOND, 00);

            Date date = new Date(cal.getTimeInMillis());
            Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Set All details in new created record in User table*/
    private ContentValues getUserContentValues() throws ParseException {

        // Maps the create reply to a User row and, as a side effect, sets
        // Constants.encryptedPassword. DOB and CreatedDate are stored as epoch milliseconds in
        // double form, while GlobalTime keeps the reply's text. A DOB that does not parse falls
        // back to the field text; an unparsable GlobalTime throws ParseException, and the task
        // then returns ERROR.
        Constants.encryptedPassword = newUserDetails.getEncryptedPassword();

        ContentValues values = new ContentValues();
        Date dobDate = null;
        Date createdDate = null;
        Double createDouble = 0.0;
        Double dobDouble = 0.0;

        SimpleDateFormat createdDateSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());

        try {
            dobDate = createdDateSdf.parse(newUserDetails.getDOB());
        } catch (Exception e) {
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
            dobDate = sdf.parse(etBirthDate.getText().toString());
        }

        createdDate = createdDateSdf.parse(newUserDetails.getGlobalTime());

        values.put("FirstName", newUserDetails.getFirstName());
        values.put("LastName", newUserDetails.getLastName());
        values.put("Gender", newUserDetails.getGender());
        // The long millisecond value becomes a double through its text form, so 1000 becomes
        // 1000.0.
        dobDouble = Double.parseDouble(String.valueOf(dobDate.getTime()));
        values.put("DOB", dobDouble);
        values.put("HeightCM", newUserDetails.getHeightCm());

        values.put("HeightFeet", newUserDetails.getHeightFeet());
        values.put("HeightInch", newUserDetails.getHeightInch());

        values.put("EMailId", newUserDetails.getEmail());
        values.put("Password", newUserDetails.getEncryptedPassword());
        // This path is reached only when IS_GUEST is false, so the row is stored as a non-guest
        // user.
        values.put("IsGuestUser", Constants.IS_GUEST);
        createDouble = Double.parseDouble(String.valueOf(createdDate.getTime()));
        values.put("CreatedDate", createDouble);
        // SafeLogin, ShowTutorial and IsNewRecord are true for every freshly registered row.
        values.put("SafeLogin", true);
        values.put("ShowTutorial", true);
        values.put("GlobalTime", newUserDetails.getGlobalTime());
        values.put("FinalIdentifier", newUserDetails.getFinalIdentifier());
        values.put("IsNewRecord", true);
        values.put("Source", newUserDetails.getSource());
        values.put("DeviceId", newUserDetails.getDeviceId());
        values.put("IsEmailVerified", newUserDetails.getIsEmailVerified());
        values.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(newUserDetails.getGDPRAcceptedDateTime()));
        values.put("GDPRAcceptedPlatform", newUserDetails.getGDPRAcceptedPlatform());
        values.put("IsGDPRAccepted", newUserDetails.getIsGDPRAccepted());
        values.put("isDoubleOptInNewsletter", newUserDetails.getIsDoubleOptInNewsletter());

        return values;
    }

    /**
     * Same mapping for the update reply. Unlike the create row it has no email-verified, GDPR or
     * newsletter columns, and DeviceId comes from getSourceDeviceID.
     */
    private ContentValues getUpdateSiteUserContentValues() throws ParseException {
        Constants.encryptedPassword = updateDetails.getEncryptedPassword();

        ContentValues values = new ContentValues();
        Date dobDate = null;
        Date createdDate = null;
        Double createDouble = 0.0;
        Double dobDouble = 0.0;

        SimpleDateFormat createdDateSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());

        try {
            dobDate = createdDateSdf.parse(updateDetails.getDOB());
        } catch (Exception e)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
            dobDate = sdf.parse(etBirthDate.getText().toString());
        }

        createdDate = createdDateSdf.parse(updateDetails.getGlobalTime());

        values.put("FirstName", updateDetails.getFirstName());
        values.put("LastName", updateDetails.getLastName());
        values.put("Gender", updateDetails.getGender());
        dobDouble = Double.parseDouble(String.valueOf(dobDate.getTime()));
        values.put("DOB", dobDouble);
        values.put("HeightCM", updateDetails.getHeightCm());

        values.put("HeightFeet", updateDetails.getHeightFeet());
        values.put("HeightInch", updateDetails.getHeightInch());

        values.put("EMailId", updateDetails.getEmail());
        values.put("Password", updateDetails.getEncryptedPassword());
        values.put("IsGuestUser", Constants.IS_GUEST);
        createDouble = Double.parseDouble(String.valueOf(createdDate.getTime()));
        values.put("CreatedDate", createDouble);
        values.put("SafeLogin", true);
        values.put("ShowTutorial", true);
        values.put("GlobalTime", updateDetails.getGlobalTime());
        values.put("FinalIdentifier", updateDetails.getFinalIdentifier());
        values.put("IsNewRecord", true);
        values.put("Source", updateDetails.getSource());
        values.put("DeviceId", updateDetails.getSourceDeviceID());

        return values;
    }


    /*Set values of System Settings in table*/
    private ContentValues getSystemSettingsContentValues() {
        // Settings row for a new cloud user, built from the reply's settings plus
        // Constants.USER_ID, which must already hold the id read back after the User insert. It
        // also sets Constants.METRIC_FORMAT, and Version becomes "Version " followed by
        // versionName, or stays empty if the package is not found.
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("DateFormat", newUserDetails.getSettings().getDateFormat());
        values.put("TimeFormat", newUserDetails.getSettings().getTimeFormat());

        values.put("MetricFormat", newUserDetails.getSettings().getMetricFormat());
        Constants.METRIC_FORMAT = newUserDetails.getSettings().getMetricFormat();

        values.put("Language", newUserDetails.getSettings().getLanguage());

        final PackageManager pm = getPackageManager();

        PackageInfo packageInfo = null;
        String ApplicationVersion = "";
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            ApplicationVersion = "Version " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        values.put("Version", ApplicationVersion);

        values.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
        values.put("GlobalTime", newUserDetails.getSettings().getGlobalTime());
        values.put("CreatedDate",
                newUserDetails.getSettings().getCreatedDate());
        values.put("UpdatedDate",
                newUserDetails.getSettings().getUpdatedDate());
        values.put("Revision", newUserDetails.getSettings().getRevision());
        values.put("DeletedDate",
                newUserDetails.getSettings().getDeletedDate());
        values.put("IsDeleted", newUserDetails.getSettings().getIsDeleted());
        values.put("IsNewRecord", newUserDetails.getSettings().getIsNewRecord());
        values.put("Source", newUserDetails.getSettings().getSource());

        return values;
    }

    /**
     * Same Settings row for the update reply, with the same side effect on
     * Constants.METRIC_FORMAT.
     */
    private ContentValues getUpdateSiteUserSystemSettingsContentValues() {
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("DateFormat", updateDetails.getSettings().getDateFormat());
        values.put("TimeFormat", updateDetails.getSettings().getTimeFormat());

        values.put("MetricFormat", updateDetails.getSettings().getMetricFormat());
        Constants.METRIC_FORMAT = updateDetails.getSettings().getMetricFormat();

        values.put("Language", updateDetails.getSettings().getLanguage());
        final PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        String ApplicationVersion = "";
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            ApplicationVersion = "Version " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        values.put("Version", ApplicationVersion);
        values.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
        values.put("GlobalTime", updateDetails.getSettings().getGlobalTime());
        values.put("CreatedDate",
                updateDetails.getSettings().getCreatedDate());
        values.put("UpdatedDate",
                updateDetails.getSettings().getUpdatedDate());
        values.put("Revision", updateDetails.getSettings().getRevision());
        values.put("DeletedDate",
                updateDetails.getSettings().getDeletedDate());
        values.put("IsDeleted", updateDetails.getSettings().getIsDeleted());
        values.put("IsNewRecord", updateDetails.getSettings().getIsNewRecord());
        values.put("Source", updateDetails.getSettings().getSource());
        return values;
    }

    /*Set values of Activity Sensor Settings in table*/
    private ContentValues getAsSettingsContentValues() {
        // Activity sensor row taken entirely from the reply, with CreatedDate set to the reply's
        // top-level GlobalTime.
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("GoalSteps", newUserDetails.getActivitySensorSettings().getGoalSteps());
        values.put("WeightPound", newUserDetails.getActivitySensorSettings().getWeightPound());
        values.put("WeightKg", newUserDetails.getActivitySensorSettings().getWeightKg());
        values.put("StrideWalkCM", newUserDetails.getActivitySensorSettings().getStrideWalkCM());
        values.put("StrideWalkFt", newUserDetails.getActivitySensorSettings().getStrideWalkFt());
        values.put("StrideWalkInch", newUserDetails.getActivitySensorSettings().getStrideWalkInch());
        values.put("StrideRunCM", newUserDetails.getActivitySensorSettings().getStrideRunCM());
        values.put("StrideRunFt", newUserDetails.getActivitySensorSettings().getStrideRunFt());
        values.put("StrideRunInch", newUserDetails.getActivitySensorSettings().getStrideRunInch());
        values.put("CreatedDate", newUserDetails.getGlobalTime());
        values.put("UpdatedDate", newUserDetails.getActivitySensorSettings().getUpdatedDate());
        values.put("Revision", newUserDetails.getActivitySensorSettings().getRevision());
        values.put("DeletedDate", newUserDetails.getActivitySensorSettings().getDeletedDate());
        values.put("IsDeleted", newUserDetails.getActivitySensorSettings().getIsDeleted());
        values.put("IsNewRecord", newUserDetails.getActivitySensorSettings().getIsNewRecord());
        values.put("GlobalTime", newUserDetails.getActivitySensorSettings().getGlobalTime());
        values.put("Source", newUserDetails.getActivitySensorSettings().getSource());
        return values;
    }


    /**
     * Same activity sensor row for the update reply.
     */
    private ContentValues getUpdateSiteUserAsSettingsContentValues() {
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("GoalSteps", updateDetails.getActivitySensorSettings().getGoalSteps());
        values.put("WeightPound", updateDetails.getActivitySensorSettings().getWeightPound());
        values.put("WeightKg", updateDetails.getActivitySensorSettings().getWeightKg());
        values.put("StrideWalkCM", updateDetails.getActivitySensorSettings().getStrideWalkCM());
        values.put("StrideWalkFt", updateDetails.getActivitySensorSettings().getStrideWalkFt());
        values.put("StrideWalkInch", updateDetails.getActivitySensorSettings().getStrideWalkInch());
        values.put("StrideRunCM", updateDetails.getActivitySensorSettings().getStrideRunCM());
        values.put("StrideRunFt", updateDetails.getActivitySensorSettings().getStrideRunFt());
        values.put("StrideRunInch", updateDetails.getActivitySensorSettings().getStrideRunInch());
        values.put("CreatedDate", updateDetails.getGlobalTime());
        values.put("UpdatedDate", updateDetails.getActivitySensorSettings().getUpdatedDate());
        values.put("Revision", updateDetails.getActivitySensorSettings().getRevision());
        values.put("DeletedDate", updateDetails.getActivitySensorSettings().getDeletedDate());
        values.put("IsDeleted", updateDetails.getActivitySensorSettings().getIsDeleted());
        values.put("IsNewRecord", updateDetails.getActivitySensorSettings().getIsNewRecord());
        values.put("GlobalTime", updateDetails.getActivitySensorSettings().getGlobalTime());
        values.put("Source", updateDetails.getActivitySensorSettings().getSource());
        return values;
    }

    /**
     * Fills the shared Constants.currentUserActivitySensorSettings with local defaults, derives
     * the walking stride from Constants.HeightCM, and takes only CreatedDate, GlobalTime and
     * Source from the reply's settings. Any error is logged and swallowed, so registration
     * continues without this row.
     */
    private void insertActivitySensorSettings(
            ActivitySensorSettings activitySensorSettings) {

        try {
            Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
            Constants.currentUserActivitySensorSettings.setGoalSteps(10_000);
            // The walking stride is 40% of the height: 170 cm gives 68 cm; 68 × 0.3937 = 26.77,
            // rounded to 27 in; 27 / 12 = 2.25, so 2 ft and round(0.25 × 12) = 3 in.
            Constants.currentUserActivitySensorSettings.setStrideWalkCM(Math.round(Constants.HeightCM * 0.4f));
            float strideWalkFt = Math.round(0.3937008 * Constants.currentUserActivitySensorSettings.getStrideWalkCM()) / 12.0f;
            Constants.currentUserActivitySensorSettings.setStrideWalkFt((int) strideWalkFt);
            Constants.currentUserActivitySensorSettings.setStrideWalkInch(Math.round((strideWalkFt - Constants.currentUserActivitySensorSettings.getStrideWalkFt()) * 12.0f));
            // The running stride uses fixed values: 75 cm, stored as 2 ft 6 in.
            Constants.currentUserActivitySensorSettings.setStrideRunCM(75);
            Constants.currentUserActivitySensorSettings.setStrideRunFt(2);
            Constants.currentUserActivitySensorSettings.setStrideRunInch(6);

            Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.getValue());
            Constants.currentUserActivitySensorSettings.setGoal(0);
            // Fixed defaults for the goal, sleep goal, alarm, device address, over-goal flag and
            // body weight, none of them taken from the reply.
            Constants.currentUserActivitySensorSettings.setGoalSleep(480);
            Constants.currentUserActivitySensorSettings.setAlarmStatus(false);
            Constants.currentUserActivitySensorSettings.setAlarmHour(8);
            Constants.currentUserActivitySensorSettings.setAlarmMinute(0);
            Constants.currentUserActivitySensorSettings.setMacAddress("");
            Constants.currentUserActivitySensorSettings.setOver100PctGoal(true);
            Constants.currentUserActivitySensorSettings.setWeightKg(70.0f);
            Constants.currentUserActivitySensorSettings.setWeightPound((float) Utilities.convertKgToPound(Constants.currentUserActivitySensorSettings.getWeightKg(), true));

            // Per-step value derived from the default weight: 70 × 693 − 4500 = 44010.
            Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(((Constants.currentUserActivitySensorSettings.getWeightKg() * 693) - 4500));
            int bmrValue = 0;
            // A failure in calculateBMR leaves the BMR at 0 and the insert still goes ahead.
            try {
                bmrValue = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.getWeightKg());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only these three values come from the reply; every other field keeps the local
            // defaults set above.
            Constants.currentUserActivitySensorSettings.setCreatedDate(activitySensorSettings.getCreatedDate());
            Constants.currentUserActivitySensorSettings.setGlobalTime(activitySensorSettings.getGlobalTime());
            Constants.currentUserActivitySensorSettings.setSource(activitySensorSettings.getSource());
            Constants.currentUserActivitySensorSettings.setUpdatedSource("");

            Constants.currentUserActivitySensorSettings.setBMR(bmrValue);
            // The calorie goal is the per-step value times the step goal, reduced to its remainder
            // modulo 100, multiplied by 100 and truncated to an int.
            float calorieBurned = Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * Constants.currentUserActivitySensorSettings.getGoalSteps();
            calorieBurned = calorieBurned % 100;
            calorieBurned = calorieBurned * 100;
            int calorieGoal = (int) calorieBurned;
            Constants.currentUserActivitySensorSettings.setCalorieGoal(calorieGoal);

            // The helper's result is ignored here; only the guest path returns it.
            settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings);
        } catch (Exception e) {
            Log.d(TAG, "insertActivitySensorSettings : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Row for the index-th entry of the reply's duration settings. CreatedDate and Revision come
     * from the reply's top level and the other fields from that entry; the caller loops over every
     * index, so one row is written per entry.
     */
    private ContentValues getDeviceClassSettingsContentValues(int index) {
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("DeviceClassId", newUserDetails
                .getDeviceClassDurationSetting().get(index)
                .getDeviceClassId());
        values.put("Duration", newUserDetails.getDeviceClassDurationSetting()
                .get(index).getDuration());
        values.put("StartTime", newUserDetails.getDeviceClassDurationSetting()
                .get(index).getStartTime());
        values.put("EndTime", newUserDetails.getDeviceClassDurationSetting()
                .get(index).getEndTime());
        values.put("CreatedDate", newUserDetails.getGlobalTime());
        values.put("UpdatedDate", newUserDetails
                .getDeviceClassDurationSetting().get(index).getUpdatedDate());
        values.put("Revision", newUserDetails.getRevision());
        values.put("DeletedDate", newUserDetails
                .getDeviceClassDurationSetting().get(index).getDeletedDate());
        values.put("GlobalTime", newUserDetails.getDeviceClassDurationSetting()
                .get(index).getGlobalTime());
        values.put("Source", newUserDetails.getDeviceClassDurationSetting()
                .get(index).getSource());

        return values;
    }

    /**
     * Same duration row for the index-th entry of the update reply.
     */
    private ContentValues getUpdateSiteUserDeviceClassSettingsContentValues(int index) {
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("DeviceClassId", updateDetails
                .getDeviceClassDurationSetting().get(index)
                .getDeviceClassId());
        values.put("Duration", updateDetails.getDeviceClassDurationSetting()
                .get(index).getDuration());
        values.put("StartTime", updateDetails.getDeviceClassDurationSetting()
                .get(index).getStartTime());
        values.put("EndTime", updateDetails.getDeviceClassDurationSetting()
                .get(index).getEndTime());
        values.put("CreatedDate", updateDetails.getGlobalTime());
        values.put("UpdatedDate", updateDetails
                .getDeviceClassDurationSetting().get(index).getUpdatedDate());
        values.put("Revision", updateDetails.getRevision());
        values.put("DeletedDate", updateDetails
                .getDeviceClassDurationSetting().get(index).getDeletedDate());
        values.put("GlobalTime", updateDetails.getDeviceClassDurationSetting()
                .get(index).getGlobalTime());
        values.put("Source", updateDetails.getDeviceClassDurationSetting()
                .get(index).getSource());
        return values;
    }

    /**
     * Glucose settings row from the reply. Both unit ranges are stored as doubles, IsNewRecord is
     * set to true, and CreatedDate is the reply's top-level GlobalTime.
     */
    private ContentValues getGlucoseSettingsContentValues() {
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("DisplayUnit", newUserDetails.getGlucoseSettings()
                .getDisplayUnit());
        values.put("TargetStartValue_mmol", Double.valueOf(newUserDetails.getGlucoseSettings()
                .getTargetStartValue_mmol()));
        values.put("TargetEndValue_mmol", Double.valueOf(newUserDetails.getGlucoseSettings()
                .getTargetEndValue_mmol()));

        values.put("TargetStartValue_mgdl", Double.valueOf(newUserDetails.getGlucoseSettings()
                .getTargetStartValue_mgdl()));
        values.put("TargetEndValue_mgdl", Double.valueOf(newUserDetails.getGlucoseSettings()
                .getTargetEndValue_mgdl()));
        values.put("CreatedDate", newUserDetails.getGlobalTime());
        values.put("Revision", newUserDetails.getGlucoseSettings()
                .getRevision());
        values.put("IsDeleted", newUserDetails.getGlucoseSettings()
                .getIsDeleted());
        values.put("IsNewRecord", true);
        values.put("GlobalTime", newUserDetails.getGlucoseSettings()
                .getGlobalTime());
        values.put("Source", newUserDetails.getGlucoseSettings().getSource());

        return values;
    }

    /**
     * Same glucose row for the update reply.
     */
    private ContentValues getUpdateSiteUserGlucoseSettingsContentValues() {
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("DisplayUnit", updateDetails.getGlucoseSettings()
                .getDisplayUnit());
        values.put("TargetStartValue_mmol", Double.valueOf(updateDetails.getGlucoseSettings()
                .getTargetStartValue_mmol()));
        values.put("TargetEndValue_mmol", Double.valueOf(updateDetails.getGlucoseSettings()
                .getTargetEndValue_mmol()));

        values.put("TargetStartValue_mgdl", Double.valueOf(updateDetails.getGlucoseSettings()
                .getTargetStartValue_mgdl()));
        values.put("TargetEndValue_mgdl", Double.valueOf(updateDetails.getGlucoseSettings()
                .getTargetEndValue_mgdl()));
        values.put("CreatedDate", updateDetails.getGlobalTime());
        values.put("Revision", updateDetails.getGlucoseSettings().getRevision());
        values.put("IsDeleted", updateDetails.getGlucoseSettings()
                .getIsDeleted());
        values.put("IsNewRecord", true);
        values.put("GlobalTime", updateDetails.getGlucoseSettings()
                .getGlobalTime());
        values.put("Source", updateDetails.getGlucoseSettings().getSource());
        return values;
    }

    /**
     * Adds one SyncRecordHistory row with LastsyncHistoryID 0 for each of these 18 tables of the
     * new user. A table left out of this list gets no starting row.
     */
    private void insertSyncRecordHistory() {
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
     * Opens and closes the database for each single row, and relies on Constants.USER_ID already
     * holding the new user's id.
     */
    private void syncHistoryTableName(String tableName) {
        SQLiteDatabase dbDatabase = DatabaseManager.getInstance().openDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("TableName", tableName);
        contentValues.put("LastsyncHistoryID", 0);
        contentValues.put("UserId", Constants.USER_ID);
        dbDatabase.insert("SyncRecordHistory", null, contentValues);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Default sync preferences for the new user: automatic sync with a SyncTimeInterval of 30,
     * over wireless only, with mobile data and roaming both off.
     */
    private void insertUserSyncSettings() {
        SQLiteDatabase dbDatabase = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("IsAutoSync", true);
        values.put("SyncTimeInterval", 30);
        values.put("IsDeleted", 0);
        values.put("Wireless", true);
        values.put("MobileDataConnection", false);
        values.put("Roaming", false);
        dbDatabase.insert("UserSyncSettings", null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Get locale of Date picker according to country of Device Locale.
     */
    private Locale getLocaleForDatePicker() {
        // Uses the device locale itself when commonDataHelper reports it as supported. Otherwise
        // only the language is kept and mapped to a fixed country, so de_AT becomes de_DE, and a
        // language missing from the list, such as ja, becomes en_GB.
        String currentDeviceLocale = deviceLocale.replace("-", "_");
        Locale currentLocale;
        Log.d(TAG, "currentDeviceLocale : " + currentDeviceLocale);

        // The support check receives the hyphen form, while Utilities.getLocale receives the
        // underscore form.
        boolean isSupported = commonDataHelper.checkDeviceLocaleSupported(deviceLocale);

        if (isSupported) {
            currentLocale = Utilities.getLocale(currentDeviceLocale);
        } else {
            String currentLanguage = currentDeviceLocale.split("_")[0];

            if (currentLanguage.equals("en"))
                currentLanguage = "en_GB";
            else if (currentLanguage.equals("de"))
                currentLanguage = "de_DE";
            else if (currentLanguage.equals("es"))
                currentLanguage = "es_ES";
            else if (currentLanguage.equals("fr"))
                currentLanguage = "fr_FR";
            else if (currentLanguage.equals("hr"))
                currentLanguage = "hr_HR";
            else if (currentLanguage.equals("it"))
                currentLanguage = "it_IT";
            else if (currentLanguage.equals("nl"))
                currentLanguage = "nl_NL";
            else if (currentLanguage.equals("sv"))
                currentLanguage = "sv_SE";
            else if (currentLanguage.equals("bg"))
                currentLanguage = "bg_BG";
            else if (currentLanguage.equals("cs"))
                currentLanguage = "cs_CZ";
            else if (currentLanguage.equals("da"))
                currentLanguage = "da_DK";
            else if (currentLanguage.equals("el"))
                currentLanguage = "el_GR";
            else if (currentLanguage.equals("fi"))
                currentLanguage = "fi_FI";
            else if (currentLanguage.equals("hu"))
                currentLanguage = "hu_HU";
            else if (currentLanguage.equals("pl"))
                currentLanguage = "pl_PL";
            else if (currentLanguage.equals("pt"))
                currentLanguage = "pt_PT";
            else if (currentLanguage.equals("ro"))
                currentLanguage = "ro_RO";
            else if (currentLanguage.equals("sk"))
                currentLanguage = "sk_SK";
            else if (currentLanguage.equals("sl"))
                currentLanguage = "sl_SI";
            else
                currentLanguage = "en_GB";

            currentLocale = Utilities.getLocale(currentLanguage);
            Log.d(TAG, "currentLanguage : " + currentLanguage);
        }

        return currentLocale;
    }

    private void showHeightDialog() {
        // Builds a new dialog on every call with three wheels and presets them from the current
        // etHeight text, recognising the unit by whether the text contains the centimetre or the
        // feet display unit. Set commits the wheel values to mCm or to mFeet and mInch and
        // rewrites etHeight; Cancel changes neither and only resets heightPickerStatus.
        alertDialog = new Dialog(PersonalInfoScreen.this, R.style.CustomDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.three_number_picker_dialog);
        // The dialog spans the full width and wraps its height around the wheels.
        alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        final Button buttonSet = (Button) alertDialog.findViewById(R.id.buttonSet);
        final Button buttonCancel = (Button) alertDialog.findViewById(R.id.buttonCancel);
        mCmFeetPicker = (NumberPicker) alertDialog.findViewById(R.id.number_picker1);
        mInchPicker = (NumberPicker) alertDialog.findViewById(R.id.number_picker2);
        mCmInchPicker = (NumberPicker) alertDialog.findViewById(R.id.text_picker);

        // Default set-up for centimetres with the inch wheel hidden; the branches below repeat or
        // replace it to match the current text.
        mCmFeetPicker.setMinValue(START_CM);
        mCmFeetPicker.setMaxValue(END_CM);
        mCmFeetPicker.setWrapSelectorWheel(false);
        mCmFeetPicker.setOnValueChangedListener(valueCMChange);

        mInchPicker.setMinValue(0);
        mInchPicker.setMaxValue(11);
        mInchPicker.setWrapSelectorWheel(false);
        mInchPicker.setVisibility(View.GONE);
        mInchPicker.setOnValueChangedListener(valueInchChange);

        mCmInchPicker.setMinValue(0);
        // The unit wheel shows the two labels of mCmFeet as values 0 and 1.
        mCmInchPicker.setMaxValue(mCmFeet.length - 1);
        mCmInchPicker.setDisplayedValues(mCmFeet);
        mCmInchPicker.setWrapSelectorWheel(false);
        mCmInchPicker.setOnValueChangedListener(valueChange);

        userHeight = etHeight.getText().toString();
        String cm = "";

        // Centimetre text is the number, a space and the unit, so the number ends one character
        // before the unit's position, which drops that space.
        if (userHeight.contains(getString(R.string.PersonalInfo_CentimeterDisplayUnit))) {
            LinearLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.5f);
            layoutParams.setMargins(8, 8, 8, 8);
            mCmFeetPicker.setLayoutParams(layoutParams);
            mCmInchPicker.setLayoutParams(layoutParams);
            mCmFeetPicker.setMinValue(START_CM);
            mCmFeetPicker.setMaxValue(END_CM);
            mCmFeetPicker.setWrapSelectorWheel(false);
            mCmFeetPicker.setOnValueChangedListener(valueCMChange);

            String heightText = etHeight.getText().toString();
            int cmIndex = heightText.indexOf(getString(R.string.PersonalInfo_CentimeterDisplayUnit));

            if (cmIndex != -1) {
                cm = heightText.substring(0, cmIndex - 1);
            }
            // The wheel starts on the shown value and calculatedCM is seeded with it, so switching
            // units without turning the wheel converts the height that is shown.
            calculatedCM = Integer.parseInt(cm);

            mCmFeetPicker.setValue(Integer.parseInt(cm));
            mCmInchPicker.setValue(0);
        } else if (userHeight.contains(getString(R.string.PersonalInfo_FeetDisplayUnit))) {
            // Feet mode: the main wheel is limited to 1 to 7 feet and the inch wheel becomes
            // visible.
            mCmFeetPicker.setMinValue(1);
            mCmFeetPicker.setMaxValue(7);
            mCmFeetPicker.setWrapSelectorWheel(false);
            mCmFeetPicker.setOnValueChangedListener(valueCMChange);
            mInchPicker.setVisibility(View.VISIBLE);
            mInchPicker.setOnValueChangedListener(valueInchChange);

            String heightText = etHeight.getText().toString();
            int ftIndex = heightText.indexOf(getString(R.string.PersonalInfo_FeetDisplayUnit));
            int inchIndex = heightText.indexOf(getString(R.string.PersonalInfo_InchesDisplayUnit));

            if (ftIndex != -1) {
                // Feet are the characters before the feet unit. The inches start two characters
                // after its position, which assumes a one-character feet unit followed by the
                // single space that Set writes.
                cm = heightText.substring(0, ftIndex);
                calculatedFeet = Integer.parseInt(cm);
            }

            mCmFeetPicker.setValue(Integer.parseInt(cm));

            if (inchIndex != -1) {
                cm = heightText.substring(ftIndex + 2, inchIndex);
                calculatedInch = Integer.parseInt(cm);
            }

            mInchPicker.setValue(Integer.parseInt(cm));

            // The unit wheel is placed on feet to match the text.
            mCmInchPicker.setValue(1);
        }


        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Commits only the active unit; the other unit's stored text stays as it was, and
                // heightPickerStatus tells the request builders which of them to read.
                if (heightPickerStatus == 1) {
                    mCm = String.valueOf(mCmFeetPicker.getValue());

                    // The text is written as value, space, unit, the form that the centimetre
                    // parsing in showHeightDialog expects.
                    etHeight.setText(mCmFeetPicker.getValue()
                            + " "
                            + getString(R.string.PersonalInfo_CentimeterDisplayUnit));
                } else if (heightPickerStatus == 2) {
                    mFeet = String.valueOf(mCmFeetPicker.getValue());
                    mInch = String.valueOf(mInchPicker.getValue());

                    // The text is written as feet, feet unit, space, inches and inch unit, the
                    // form that the feet parsing in showHeightDialog expects.
                    etHeight.setText(mCmFeetPicker.getValue()
                            + getString(R.string.PersonalInfo_FeetDisplayUnit)
                            + " "
                            + mInchPicker.getValue()
                            + getString(R.string.PersonalInfo_InchesDisplayUnit));
                }
                alertDialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the unit wheel changes heightPickerStatus at once, so Cancel derives it
                // again from the text still shown, keeping it consistent with the stored mCm or
                // mFeet and mInch.
                heightPickerStatus = etHeight.getText().toString().contains(getString(R.string.PersonalInfo_CentimeterDisplayUnit)) ? 1 : 2;
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Tracks the main wheel. In centimetre mode it records calculatedCM; in feet mode it records
     * the feet and pulls the inches into range, at least 4 at 1 ft and at most 3 at 7 ft.
     */
    private final NumberPicker.OnValueChangeListener valueCMChange = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (heightPickerStatus == 1) {
                calculatedCM = newVal;
            } else if (heightPickerStatus == 2) {
                calculatedFeet = newVal;

                if (calculatedFeet == 1) {
                    if (calculatedInch < 4) {
                        calculatedInch = 4;
                        mInchPicker.setValue(4);
                    }
                } else if (calculatedFeet == 7) {
                    if (calculatedInch > 3) {
                        calculatedInch = 3;
                        mInchPicker.setValue(3);
                    }
                }
            }
        }
    };

    /**
     * Applies the same limits when the inch wheel turns: at 1 ft values below 4 snap to 4, and at
     * 7 ft values above 3 snap to 3; any other value is kept as it is.
     */
    private final NumberPicker.OnValueChangeListener valueInchChange = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            if (calculatedFeet == 1 && newVal < 4) {
                calculatedInch = 4;
                mInchPicker.setValue(4);
            } else if (calculatedFeet == 7 && newVal > 3) {
                calculatedInch = 3;
                mInchPicker.setValue(3);
            } else {
                calculatedInch = newVal;
            }
        }
    };

    /**
     * Switches the dialog between units when the unit wheel moves, converting the tracked height
     * so the main wheel shows the same height in the new unit and with the new range.
     */
    private final NumberPicker.OnValueChangeListener valueChange = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            // To centimetres: 7 ft 3 in would be 87 × 2.54 = 220.98, rounded to 221, above END_CM,
            // so that case is set to 220 directly; 5 ft 7 in gives round(170.18) = 170.
            if (newVal == 0 && picker.getId() == mCmInchPicker.getId()) {
                heightPickerStatus = 1;
                mInchPicker.setVisibility(View.GONE);
                mCmFeetPicker.setMinValue(START_CM);
                mCmFeetPicker.setMaxValue(END_CM);
                mCmFeetPicker.setWrapSelectorWheel(false);
                mCmFeetPicker.setOnValueChangedListener(valueCMChange);

                NumberPicker numberPicker = (NumberPicker) alertDialog.findViewById(R.id.number_picker1);
                LinearLayout.LayoutParams layoutParams;

                if (calculatedFeet == 7 && calculatedInch == 3) {
                    calculatedCM = 220;
                } else {
                    int feetInch = (calculatedFeet * 12) + calculatedInch;
                    float toCm = Math.round(feetInch * 2.54);
                    calculatedCM = (int) toCm;
                }
                mCmFeetPicker.setValue(calculatedCM);

                layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.5f);
                layoutParams.setMargins(8, 8, 8, 8);
                mCmFeetPicker.setLayoutParams(layoutParams);
                mCmInchPicker.setLayoutParams(layoutParams);

            } else if (newVal == 1 && picker.getId() == mCmInchPicker.getId()) {
                heightPickerStatus = 2;
                mInchPicker.setVisibility(View.VISIBLE);
                mInchPicker.setOnValueChangedListener(valueInchChange);
                mCmFeetPicker.setMinValue(1);
                mCmFeetPicker.setMaxValue(7);
                mCmFeetPicker.setWrapSelectorWheel(false);
                mCmFeetPicker.setOnValueChangedListener(valueCMChange);

                // To feet and inches: 170 cm gives 5 ft and 66.93 in, and round(66.93 − 60) = 7
                // in. When the inches round up to 12, as for 182 cm (5 ft, round(11.65) = 12), the
                // result becomes 6 ft 0 in.
                calculatedFeet = (int) (calculatedCM / 30.48);

                inchVal = (float) (calculatedCM * 0.3937008);
                calculatedInch = (int) Math.round(((inchVal / 12.0) - calculatedFeet) * 12.0);

                if (calculatedInch == 12) {
                    calculatedFeet = calculatedFeet + 1;
                    calculatedInch = 0;
                }

                mInchPicker.setValue(calculatedInch);
                mCmFeetPicker.setValue(calculatedFeet);

                // In feet mode all three wheels get weight 1, while the centimetre branch gives
                // its two visible wheels weight 1.5.
                LinearLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                layoutParams.setMargins(8, 8, 8, 8);
                mCmFeetPicker.setLayoutParams(layoutParams);
                mInchPicker.setLayoutParams(layoutParams);
                mCmInchPicker.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Insert guest user details in Local DB
     */
    private int insertUserDetails() {
        // Creates the guest's User row: sets Constants.DOB, the three Constants heights and
        // IS_GUEST, builds Source from the largest existing UserId, inserts the row, then reads
        // back the newest UserId into Constants.USER_ID. Returns the insert's row id, or -1 after
        // any exception; the database is closed on both paths.
        int id = 0;

        ContentValues values = new ContentValues();
        Date myDate;
        Double dobDouble = 0.0;
        try {
            SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
            // userBirthDate comes from validation() and is read with Constants.DATE_FORMAT, the
            // pattern it was displayed in.
            myDate = sdf.parse(userBirthDate);

            Calendar cal = Calendar.getInstance();

            // Clear the time part of the birth date
            cal.setTime(myDate);
            cal.set(Calendar.HOUR, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            cal.set(Calendar.MILLISECOND, 00);

            Date date = new Date(cal.getTimeInMillis());

            Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                    .format(date);

            // Same rounding as callWebService, but written straight into Constants, because the
            // guest rows that follow read Constants.HeightCM.
            if (heightPickerStatus == 2)//Ft-Inch
            {
                Constants.HeightFeet = Integer.parseInt(mFeet);
                Constants.HeightInch = Integer.parseInt(mInch);
                int selectedFeetInch = ((Constants.HeightFeet * 12) + Constants.HeightInch);
                Constants.HeightCM = (int) Math.round((double) selectedFeetInch * 2.54);
            } else if (heightPickerStatus == 1)//CM
            {
                Constants.HeightCM = Integer.parseInt(mCm);
                Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
                Constants.HeightInch = (int) Math.round((Constants.HeightCM / 2.54) - (Constants.HeightFeet * 12));
            } else {
                Constants.HeightCM = Integer.parseInt(mCm);
                Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
                Constants.HeightInch = (int) Math.round((Constants.HeightCM / 2.54) - (Constants.HeightFeet * 12));

            }
            Constants.IS_GUEST = true;

            // The largest UserId before the insert is passed to getRecordNumber to build the
            // record part of Source after the USE tag.
            Cursor c = myDataBase.rawQuery("select max(UserId) from User", null);
            if (c != null) {
                c.moveToFirst();
                id = c.getInt(0);
            }
            c.close();
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "USE" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

            values.put("Gender", Constants.Gender);
            dobDouble = Double.parseDouble(String.valueOf(myDate.getTime()));
            values.put("DOB", dobDouble);
            values.put("HeightCM", Constants.HeightCM);
            values.put("HeightFeet", Constants.HeightFeet);
            values.put("HeightInch", Constants.HeightInch);
            values.put("isGuestUser", Constants.IS_GUEST);

            Date currentTime = new Date();
            SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            sdfAmerica.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdfAmerica.format(currentTime);
            // GDPR acceptance is recorded as accepted now on the Android platform, the same values
            // the create request sends for a cloud user.
            values.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(currentTime));
            values.put("GDPRAcceptedPlatform", "ANDROID");
            values.put("IsGDPRAccepted", 1);
            values.put("Source", source);
            values.put("DeviceId", Constants.APP_DEVICE_ID);
            dobDouble = Double.parseDouble(String.valueOf((new Date()).getTime()));
            values.put("CreatedDate", dobDouble);
            id = (int) myDataBase.insert("User", null, values);
            // Reads the row with the largest UserId, taken as the one just inserted, and stores
            // its id in Constants.USER_ID for every later guest insert. If no row is found, userId
            // stays empty, parseInt throws and the method returns -1.
            Cursor cursor = myDataBase.rawQuery("Select * From User Where UserId=(Select MAX(UserId) from User)", null);
            String userId = "";

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userId = cursor.getString(cursor.getColumnIndex("UserId"));
                    cursor.moveToNext();
                }
            }

            cursor.close();
            Constants.USER_ID = Integer.parseInt(userId);
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {
            Log.e(TAG, "insertUserDetails()", e);
            log.error("insertUserDetails() - ", e);
            id = -1;
            DatabaseManager.getInstance().closeDatabase();
        }

        return id;
    }

    /**
     * Insert Users System Settings in Local DB
     */
    private int insertSystemSettingDetails() {
        // Creates the guest's Settings row from the locale-derived Constants and sets
        // Constants.GLOBAL_TIME to the current UTC time, which the glucose and duration rows copy.
        // CreatedDate uses the same pattern in device time. Returns the insert's row id, -1 on
        // failure.
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        int id = 0;

        setSystemSettingsConstants();
        Date currentTime = new Date();
        SimpleDateFormat sdfAmerica = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        sdfAmerica.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sDateInAmerica = sdfAmerica.format(currentTime);
        Constants.GLOBAL_TIME = sDateInAmerica;

        Cursor c = myDataBase.rawQuery(
                "select max(SettingId) from Settings", null);
        if (c != null) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        c.close();
        // Source is the app type and version, the device id, the SET tag and a record number built
        // from the largest SettingId before this insert.
        String source = Constants.APP_TYPE_AND_VERSION
                + Constants.APP_DEVICE_ID
                + "SET"
                + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        values.put("UserId", Constants.USER_ID);
        values.put("DateFormat", Constants.DATE_FORMAT);
        values.put("TimeFormat", Constants.TIME_FORMAT);
        values.put("MetricFormat", Constants.METRIC_FORMAT);
        values.put("Language", Constants.LANGUAGE);
        values.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
        values.put("GlobalTime", Constants.GLOBAL_TIME);
        values.put("Source", source);

        final PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        String ApplicationVersion = "";

        try {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            ApplicationVersion = "Version " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }

        values.put("Version", ApplicationVersion);
        values.put("CreatedDate", formatter.format(currentTime));
        id = (int) myDataBase.insert("Settings", null, values);

        DatabaseManager.getInstance().closeDatabase();

        return id;
    }

    /**
     * Maps deviceLocale, ignoring case, to time format, unit system, app language and first day of
     * week. Each listed locale gets its own language code, except en-GB, which gets the en-US
     * values; el-GR combines 12-hour time with Metric, pt-PT shares the first-day value of the
     * English entries, and any unlisted locale falls back to the en-US values.
     */
    private void setSystemSettingsConstants() {
        if (deviceLocale.equalsIgnoreCase("en-US")) {
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Imperial";
            Constants.LANGUAGE = "en-US";
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else if (deviceLocale.equalsIgnoreCase("en-GB")) {
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Imperial";
            Constants.LANGUAGE = "en-US";
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else if (deviceLocale.equalsIgnoreCase("de-DE")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "de-DE";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("fr-FR")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "fr-FR";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("es-ES")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "es-ES";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("it-IT")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "it-IT";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("nl-NL")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "nl-NL";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("sv-SE")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "sv-SE";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("pl-PL")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "pl-PL";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("pt-PT")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "pt-PT";
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else if (deviceLocale.equalsIgnoreCase("el-GR")) {
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "el-GR";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("da-DK")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "da-DK";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("fi-FI")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "fi-FI";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("cs-CZ")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "cs-CZ";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("sl-SI")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "sl-SI";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("hu-HU")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "hu-HU";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("ro-RO")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "ro-RO";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("sk-SK")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "sk-SK";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("bg-BG")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "bg-BG";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (deviceLocale.equalsIgnoreCase("hr-HR")) {
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.LANGUAGE = "hr-HR";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else {
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Imperial";
            Constants.LANGUAGE = "en-US";
            Constants.FIRST_DAY_OF_WEEK = 0;
        }
    }

    /**
     * Insert ActivitySensorSettings Settings for Guest User in DB
     */
    private int insertActivitySensorSettingsForGuest() {

        // Same defaults as insertActivitySensorSettings, but CreatedDate is the current device
        // time and no value comes from a reply. Returns the helper's result, or 0 after an
        // exception.
        SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        Date currentTime;
        int id = 0;

        try {
            Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
            Constants.currentUserActivitySensorSettings.setGoalSteps(10_000);
            Constants.currentUserActivitySensorSettings.setStrideWalkCM(Math.round(Constants.HeightCM * 0.4f));
            float strideWalkFt = Math.round(0.3937008 * Constants.currentUserActivitySensorSettings.getStrideWalkCM()) / 12.0f;
            Constants.currentUserActivitySensorSettings.setStrideWalkFt((int) strideWalkFt);

            Constants.currentUserActivitySensorSettings.setStrideWalkInch(Math.round((strideWalkFt - Constants.currentUserActivitySensorSettings.getStrideWalkFt()) * 12.0f));
            Constants.currentUserActivitySensorSettings.setStrideRunCM(75);
            Constants.currentUserActivitySensorSettings.setStrideRunFt(2);
            Constants.currentUserActivitySensorSettings.setStrideRunInch(6);
            Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.getValue());
            Constants.currentUserActivitySensorSettings.setGoal(0);
            Constants.currentUserActivitySensorSettings.setGoalSleep(480);
            Constants.currentUserActivitySensorSettings.setAlarmStatus(false);
            Constants.currentUserActivitySensorSettings.setAlarmHour(8);
            Constants.currentUserActivitySensorSettings.setAlarmMinute(0);
            Constants.currentUserActivitySensorSettings.setMacAddress("");
            Constants.currentUserActivitySensorSettings.setOver100PctGoal(true);
            Constants.currentUserActivitySensorSettings.setWeightKg(70.0f);
            Constants.currentUserActivitySensorSettings.setWeightPound((float) Utilities.convertKgToPound(Constants.currentUserActivitySensorSettings.getWeightKg(), true));
            Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(((Constants.currentUserActivitySensorSettings.getWeightKg() * 693) - 4500));

            int bmrValue = 0;
            try {
                bmrValue = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.getWeightKg());
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentTime = new Date();
            Constants.currentUserActivitySensorSettings.setCreatedDate(sdfAmerica.format(currentTime));
            Constants.currentUserActivitySensorSettings.setBMR(bmrValue);
            float calorieBurned = Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * Constants.currentUserActivitySensorSettings.getGoalSteps();
            calorieBurned = calorieBurned % 100;
            calorieBurned = calorieBurned * 100;
            int calorieGoal = (int) calorieBurned;
            Constants.currentUserActivitySensorSettings.setCalorieGoal(calorieGoal);

            id = settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings);
        } catch (Exception e) {
            Log.d(TAG, "insertActivitySensorSettings : " + e);
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Insert Glucose Settings for Guest User in Local DB
     */
    private int insertGlucoseSettingsDetails() {
        // Guest glucose row with the mg_dL display unit and fixed target ranges, which are also
        // kept in Constants. GlobalTime copies Constants.GLOBAL_TIME, so
        // insertSystemSettingDetails must have run first; Source gets the GLS tag and a record
        // number built from the largest GlucoseSettingId.
        ContentValues values = new ContentValues();
        SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();


        Constants.DisplayUnit = "mg_dL";
        Constants.TargetStartValue_mmol = 6.0f;
        Constants.TargetEndValue_mmol = 8.8f;
        Constants.TargetStartValue_mgdl = 110.0f;
        Constants.TargetEndValue_mgdl = 160.0f;

        Cursor c = myDataBase.rawQuery("select max(GlucoseSettingId) from GlucoseSettings", null);
        int id = 0;
        if (c != null) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        c.close();

        String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "GLS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        values.put("UserId", Constants.USER_ID);
        values.put("DisplayUnit", Constants.DisplayUnit);
        values.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol);
        values.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol);
        values.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl);
        values.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl);
        values.put("isDeleted", false);
        values.put("GlobalTime", Constants.GLOBAL_TIME);
        values.put("Source", source);
        values.put("CreatedDate", sdfAmerica.format(new Date()));
        id = (int) myDataBase.insert("GlucoseSettings", null, values);

        DatabaseManager.getInstance().closeDatabase();

        return id;
    }

    /**
     * Insert default Blood Pressure and Blood Glucose Device Class Duration Settings in Local DB
     */
    private int insertDeviceClassDurationSettingsDetails() {
        // Writes six guest duration rows: two for device class 1 (Morning, Evening) and four for
        // class 2 (Breakfast, Lunch, Dinner, Bedtime). Each row's values are staged in
        // Constants.DEVICE_CLASS_ID, DURATION, START_TIME and END_TIME, which
        // getDeviceClassDurationSettingsForGuest reads, so they must be set before each insert.
        SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // One calendar is reused for every time, so each value carries today's date and only the
        // hour, minute and second change.
        Calendar timeCalander = Calendar.getInstance();
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();

        int id = 0;

        Constants.DEVICE_CLASS_ID = BloodPressureClass;
        // Morning runs from 05:00:00 to 08:59:59.
        Constants.DURATION = "Morning";
        /************Start time**************/
        timeCalander.set(Calendar.HOUR_OF_DAY, 5);
        timeCalander.set(Calendar.MINUTE, 00);
        timeCalander.set(Calendar.SECOND, 00);
        Constants.START_TIME = sdfAmerica.format(timeCalander.getTime());

        timeCalander.set(Calendar.HOUR_OF_DAY, 8);
        timeCalander.set(Calendar.MINUTE, 59);
        timeCalander.set(Calendar.SECOND, 59);
        Constants.END_TIME = sdfAmerica.format(timeCalander.getTime());
        /************End time**************/

        Cursor c = myDataBase.rawQuery("select max(DeviceClassDurationSettingId) from DeviceClassDurationSettings", null);
        if (c != null) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        c.close();
        // The first record number comes from the largest existing id; each later one comes from
        // the row id that the previous insert returned.
        String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        id = (int) myDataBase.insert("DeviceClassDurationSettings", null, getDeviceClassDurationSettingsForGuest(source));

        // Evening runs from 17:32:00 to 20:12:59.
        Constants.DURATION = "Evening";
        /************Start time**************/
        timeCalander.set(Calendar.HOUR_OF_DAY, 17);
        timeCalander.set(Calendar.MINUTE, 32);
        timeCalander.set(Calendar.SECOND, 00);
        Constants.START_TIME = sdfAmerica.format(timeCalander.getTime());

        timeCalander.set(Calendar.HOUR_OF_DAY, 20);
        timeCalander.set(Calendar.MINUTE, 12);
        timeCalander.set(Calendar.SECOND, 59);
        Constants.END_TIME = sdfAmerica.format(timeCalander.getTime());
        /************End time**************/

        source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        id = (int) myDataBase.insert("DeviceClassDurationSettings", null, getDeviceClassDurationSettingsForGuest(source));
        /************Insert Blood Glucose Device Class Duration Settings**************/

        Constants.DEVICE_CLASS_ID = BloodGlucoseClass;
        // Breakfast runs from 04:00:00 to 09:59:59, now under device class 2.
        Constants.DURATION = "Breakfast";
        /************Start time**************/
        timeCalander.set(Calendar.HOUR_OF_DAY, 4);
        timeCalander.set(Calendar.MINUTE, 00);
        timeCalander.set(Calendar.SECOND, 00);
        Constants.START_TIME = sdfAmerica.format(timeCalander.getTime());

        timeCalander.set(Calendar.HOUR_OF_DAY, 9);
        timeCalander.set(Calendar.MINUTE, 59);
        timeCalander.set(Calendar.SECOND, 59);
        Constants.END_TIME = sdfAmerica.format(timeCalander.getTime());
        /************End time**************/

        source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        id = (int) myDataBase.insert("DeviceClassDurationSettings", null, getDeviceClassDurationSettingsForGuest(source));

        Constants.DEVICE_CLASS_ID = BloodGlucoseClass;
        // Lunch runs from 10:00:00 to 15:59:59.
        Constants.DURATION = "Lunch";
        /************Start time**************/
        timeCalander.set(Calendar.HOUR_OF_DAY, 10);
        timeCalander.set(Calendar.MINUTE, 00);
        timeCalander.set(Calendar.SECOND, 00);
        Constants.START_TIME = sdfAmerica.format(timeCalander.getTime());

        timeCalander.set(Calendar.HOUR_OF_DAY, 15);
        timeCalander.set(Calendar.MINUTE, 59);
        timeCalander.set(Calendar.SECOND, 59);
        Constants.END_TIME = sdfAmerica.format(timeCalander.getTime());
        /************End time**************/

        source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        id = (int) myDataBase.insert("DeviceClassDurationSettings", null, getDeviceClassDurationSettingsForGuest(source));

        Constants.DEVICE_CLASS_ID = BloodGlucoseClass;
        // Dinner runs from 16:00:00 to 21:59:59.
        Constants.DURATION = "Dinner";
        /************Start time**************/
        timeCalander.set(Calendar.HOUR_OF_DAY, 16);
        timeCalander.set(Calendar.MINUTE, 00);
        timeCalander.set(Calendar.SECOND, 00);
        Constants.START_TIME = sdfAmerica.format(timeCalander.getTime());

        timeCalander.set(Calendar.HOUR_OF_DAY, 21);
        timeCalander.set(Calendar.MINUTE, 59);
        timeCalander.set(Calendar.SECOND, 59);
        Constants.END_TIME = sdfAmerica.format(timeCalander.getTime());
        /************End time**************/

        source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);

        id = (int) myDataBase.insert("DeviceClassDurationSettings", null, getDeviceClassDurationSettingsForGuest(source));

        Constants.DEVICE_CLASS_ID = BloodGlucoseClass;
        // Bedtime starts at 22:00:00 and ends at 03:59:59 on the same calendar date, so its stored
        // end time is earlier than its start time.
        Constants.DURATION = "Bedtime";
        /************Start time**************/
        timeCalander.set(Calendar.HOUR_OF_DAY, 22);
        timeCalander.set(Calendar.MINUTE, 00);
        timeCalander.set(Calendar.SECOND, 00);
        Constants.START_TIME = sdfAmerica.format(timeCalander.getTime());

        timeCalander.set(Calendar.HOUR_OF_DAY, 3);
        timeCalander.set(Calendar.MINUTE, 59);
        timeCalander.set(Calendar.SECOND, 59);
        Constants.END_TIME = sdfAmerica.format(timeCalander.getTime());
        /************End time**************/

        source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);


        id = (int) myDataBase.insert("DeviceClassDurationSettings", null, getDeviceClassDurationSettingsForGuest(source));

        DatabaseManager.getInstance().closeDatabase();
        // Returns the row id of the Bedtime insert.
        return id;
    }

    /**
     * Builds one duration row from the staged Constants. StartTime and EndTime keep the caller's
     * pattern without milliseconds, while CreatedDate is the current time with milliseconds.
     */
    private ContentValues getDeviceClassDurationSettingsForGuest(String source) {
        SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("DeviceClassId", Constants.DEVICE_CLASS_ID);
        values.put("Duration", Constants.DURATION);
        values.put("StartTime", Constants.START_TIME);
        values.put("EndTime", Constants.END_TIME);
        values.put("isDeleted", false);
        values.put("GlobalTime", Constants.GLOBAL_TIME);
        values.put("Source", source);
        values.put("CreatedDate", sdfAmerica.format(new Date()));

        return values;
    }

    /**
     * super.onBackPressed runs first and closes this screen. Then a guest is sent to
     * WelcomeScreenNew and a cloud user to NameInfoScreen with the extras this screen received.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Constants.IS_GUEST) {
            Intent intent = new Intent(PersonalInfoScreen.this, WelcomeScreenNew.class);
            startActivity(intent);
        } else {
            Intent mIntent = new Intent(PersonalInfoScreen.this, NameInfoScreen.class);
            mIntent.putExtra("EmailID", allInfo.getStringExtra("EmailID"));
            mIntent.putExtra("Password", allInfo.getStringExtra("Password"));
            mIntent.putExtra("FirstName", allInfo.getStringExtra("FirstName"));
            mIntent.putExtra("LastName", allInfo.getStringExtra("LastName"));
            mIntent.putExtra("isSubscribedForNewsLetters", allInfo.getBooleanExtra("isSubscribedForNewsLetters", false));
            startActivity(mIntent);
        }
    }

    /**
     * Every finish, including the ones after a successful sign-up, sets Constants.IS_NEW_TASK.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Shows the terms of use and privacy policy dialog before signing up.
     */
    private void showTermsofUseDialog() {
        // Inflates the terms layout each time and wires its four buttons. The two link buttons
        // open a URL from resources and close the dialog with isTermsOfUserClicked set, so the
        // dismiss listener shows it again; Cancel closes it for good, and Sign Up closes it and
        // starts CheckSyncVersion.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                PersonalInfoScreen.this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.button_layout,
                (ViewGroup) findViewById(R.id.rootButton));
        btnTermsConditions = (Button) layout
                .findViewById(R.id.btnTermsConditions);
        btnDataPrivacyPolicies = (Button) layout
                .findViewById(R.id.btnDataPrivacyPolicies);
        btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        btnSignUp = (Button) layout.findViewById(R.id.btnSignUp);

        btnTermsConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isTermsOfUserClicked = true;
                // The terms address comes from string resources and is opened by whatever app
                // handles ACTION_VIEW.
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.TermsofUse_url)));
                startActivity(mIntent);
                alertBtnDialog.dismiss();
            }
        });

        btnDataPrivacyPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isTermsOfUserClicked = true;
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.Privacy_Policies_url)));
                startActivity(mIntent);
                alertBtnDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertBtnDialog.dismiss();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed without setting the flag, so the dialog stays closed while
                // CheckSyncVersion runs.
                alertBtnDialog.dismiss();
                log.error("Signup to Cloud");
                new CheckSyncVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mBuilder.setView(layout);
        // The dismiss listener is attached right after show, before any button can be pressed.
        alertBtnDialog = mBuilder.show();
        alertBtnDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The flag is cleared after reopening, so the next dismissal, for example
                        // through Cancel, really closes the dialog.
                        if (isTermsOfUserClicked) {
                            alertBtnDialog.show();
                            isTermsOfUserClicked = false;
                        }
                    }
                });
    }

    private void showConfirmMailDialog() {
        // Shown after a successful new-user registration and not cancellable. OK goes to
        // DeviceInfoListScreen when the IS_APP_TOUR_SHOWN preference is true, otherwise to
        // AppTourIntroductionScreen with the device-list action and URL extras, and both paths
        // finish this screen.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                PersonalInfoScreen.this);
        mBuilder.setTitle(getResources().getString(R.string.Alert_Header));
        mBuilder.setMessage(R.string.data_privacy_24hours_dialog);
        mBuilder.setCancelable(false);
        mBuilder.setNeutralButton(getResources().getString(R.string.Btn_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                        Boolean isAppTourShown = pref.getBoolean("IS_APP_TOUR_SHOWN", false);

                        if (isAppTourShown) {
                            Intent mMainIntent = new Intent(PersonalInfoScreen.this, DeviceInfoListScreen.class);
                            mMainIntent.putExtra("From", 0);
                            startActivity(mMainIntent);
                            finish();
                        } else {
                            Intent mDashboardIntent = new Intent(PersonalInfoScreen.this, AppTourIntroductionScreen.class);
                            mDashboardIntent.putExtra("From", 0);
                            mDashboardIntent.putExtra("ACTION", AppTour.ACTION_GOTO_DEVICELIST_SCREEN);
                            mDashboardIntent.putExtra("ACTION_URL", "instructionstart/guest");
                            startActivity(mDashboardIntent);
                            finish();
                        }
                    }
                });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Writes into the dobCalendar field that onClick prepared, shows the result in
     * Constants.DATE_FORMAT and moves focus on to the height field.
     */
    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        dobCalendar.set(Calendar.YEAR, year);
        dobCalendar.set(Calendar.MONTH, monthOfYear);
        dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,
                Locale.getDefault());

        etBirthDate.setText(simpleDateFormat.format(dobCalendar.getTime()));
        etHeight.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helpers are rebuilt only when missing.
        if (commonDataHelper == null)
            commonDataHelper = new CommonDataHelper(PersonalInfoScreen.this);
        if (settingsDataHelper == null)
            settingsDataHelper = new SettingsDataHelper(PersonalInfoScreen.this);
    }

    @Override
    public boolean haveInternet() {
        // True only when an active network exists and reports itself connected; with no active
        // network the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Cancelling the picker changes nothing; the field keeps its previous date.
     */
    @Override
    public void onDateCancel() {

    }

    /*Starts the registration task matching the user type*/
    private class UserOperationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reuses the dialog CheckSyncVersion left open instead of showing a second one.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(PersonalInfoScreen.this);

            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(
                        R.string.login_dialog_desc));
                // Not cancellable, so the user cannot leave the dialog while the registration
                // runs.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts the actual registration task on the thread pool and returns at once; the
            // progress dialog stays up until that task's onPostExecute dismisses it.
            if (Constants.IS_UPDATE_SITE_USER) {
                try {
                    new UpdateSiteUserRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(TAG, "UserOperationTask()", e);
                    log.error("UserOperationTask() - ", e);
                }
            } else {
                try {
                    new NewUserRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.e(TAG, "UserOperationTask()", e);
                    log.error("UserOperationTask() - ", e);
                }
            }
            return null;
        }
    }

    /**
     * Registers a new cloud user: calls the create service, parses the reply, stores the User,
     * Settings, activity, duration and glucose rows plus the sync bookkeeping, copies the reply
     * into Constants and runs a first synchronization. The returned code chooses what
     * onPostExecute shows.
     */
    private class NewUserRegistrationTask extends AsyncTask<Void, String, Integer> {
        /**
         * Result codes local to this task; ERROR is also the result when synchronization ends with
         * anything but success.
         */
        private static final int START_DEVICE_INFO_SCREEN = 1;
        private static final int ERROR = 3;
        private static final int ACCOUNT_BLOCKED = 2;

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PersonalInfoScreen.this);
            }

            log.error("Start New User Registration");
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String responseValue = callWebService();

                Gson gson = new Gson();
                // Gson returns null for a null reply, which the next check treats as failure.
                newUserDetails = gson.fromJson(responseValue, PostCreateNewUserDetails.class);

                // A reply without FinalIdentifier is rejected before anything is stored, since the
                // stored User row is found again by that identifier.
                if (newUserDetails == null ||
                        newUserDetails.getFinalIdentifier() == null) {
                    log.error("NewUserRegistrationTask : Regstration Response or Final Identifier was null");
                    return ERROR;
                }

                log.error("Start Storing Values in Database");
                SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();

                myDataBase.insert("User", null, getUserContentValues());

                String query = "Select * from User Where FinalIdentifier=?";
                // Finds the inserted row by FinalIdentifier to learn its UserId; every following
                // row and the sync tables use Constants.USER_ID.
                Cursor cursor = myDataBase.rawQuery(query, new String[]{newUserDetails.getFinalIdentifier()});

                cursor.moveToFirst();
                Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));
                cursor.close();

                myDataBase.insert("Settings", null,
                        getSystemSettingsContentValues());

                // setDOB and insertActivitySensorSettings run before setDetails, so the stride is
                // derived from the height callWebService put into Constants, not from the reply.
                setDOB();
                insertActivitySensorSettings(newUserDetails.getActivitySensorSettings());

                // One duration row per entry in the reply's list, each built from its index.
                for (int i = 0; i < newUserDetails.getDeviceClassDurationSetting().size(); i++) {

                    myDataBase.insert(
                            "DeviceClassDurationSettings", null,
                            getDeviceClassSettingsContentValues(i));
                }

                myDataBase.insert("GlucoseSettings", null,
                        getGlucoseSettingsContentValues());

                // Closed before insertSyncRecordHistory and insertUserSyncSettings, which open the
                // database again themselves.
                DatabaseManager.getInstance().closeDatabase();

                insertSyncRecordHistory();
                insertUserSyncSettings();

                log.error("Successfully Storing Values in Database");
                // Both flags are cleared before setDetails and the synchronization run.
                Constants.IS_CLOUD = false;
                Constants.IS_GUEST = false;

                // Replaces DATE_FORMAT, LANGUAGE, the heights and the other Constants with the
                // reply's values before synchronization starts.
                setDetails();
                publishProgress(getString(R.string.Progress_Synchronization));

                log.error("Synchronization Start After UserRegistration");
                Synchronization synchronization = new Synchronization(
                        PersonalInfoScreen.this);
                // Runs synchronously on this background thread. Only SYNC_SUCCESSFUL returns
                // START_DEVICE_INFO_SCREEN; the other results are logged and fall through to
                // ERROR, and the rows stored above remain in the database.
                int syncValue = synchronization.startSynchronization();
                if (syncValue == INVALID_USER) {
                    log.error("Synchronization : INVALID_USER");

                } else if (syncValue == DELETED_USER) {
                    log.error("Synchronization : DELETED_USER");

                } else if (syncValue == USER_LOCKED) {
                    log.error("Synchronization : USER_LOKED");
                } else if (syncValue == USER_PASS_RESET) {
                    log.error("NewUserRegistrationTask - Synchronization : USER PASSWORD RESET SERVER SIDE");
                } else if (syncValue == SYNC_SUCCESSFUL) {
                    log.error("Synchronization : SYNCHRONIZATION_SUCCESSFUL");
                    log.error("Synchronization : Registration Successful");
                    publishProgress(getString(R.string.Progress_Synchronization_Completed));
                    return START_DEVICE_INFO_SCREEN;
                }

            } catch (Exception e) {
                log.error("NewUserRegistrationTask : Error while registration");
                e.printStackTrace();
                log.error("Error while registration", e);
            }

            return ERROR;
        }

        @Override
        protected void onProgressUpdate(String... value) {
            // Replaces the progress text with the message passed to publishProgress.
            progressDialog.setMessage(value[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Success opens the confirm-mail dialog, which handles navigation; ERROR shows the
            // generic server failure message.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result == START_DEVICE_INFO_SCREEN) {
                showConfirmMailDialog();
            } else if (result == ACCOUNT_BLOCKED) {
                showError(getResources().getString(R.string.Account_Blocked));
            } else if (result == ERROR) {
                showError(getResources().getString(
                        R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    /**
     * Same storage steps as NewUserRegistrationTask for the update reply, with two differences: a
     * ParseException from the User row or from setDetailsForUpdateSiteUser is printed and the task
     * goes on, and the sync bookkeeping runs before the database is closed. Success navigates
     * directly instead of through the confirm-mail dialog.
     */
    private class UpdateSiteUserRegistrationTask extends AsyncTask<Void, String, Integer> {
        private static final int START_DEVICE_INFO_SCREEN = 1;
        private static final int ERROR = 3;
        private static final int ACCOUNT_BLOCKED = 2;

        @Override
        protected void onPreExecute() {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(PersonalInfoScreen.this);

            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(
                        R.string.login_dialog_desc));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String responseValue = callUpdateSiteWebService();
                Gson gson = new Gson();
                updateDetails = gson.fromJson(responseValue,
                        PostUpdateRegistrationDetails.class);

                // A null reply, or one without FinalIdentifier, stores nothing and ends in the
                // ERROR return at the bottom.
                if (updateDetails != null) {
                    if (updateDetails.getFinalIdentifier() != null) {
                        SQLiteDatabase myDataBase = DatabaseManager
                                .getInstance().openDatabase();

                        try {
                            myDataBase.insert("User", null,
                                    getUpdateSiteUserContentValues());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String query = "Select * from User Where FinalIdentifier=?";
                        Cursor cursor = myDataBase.rawQuery(query, new String[]{updateDetails.getFinalIdentifier()});

                        cursor.moveToFirst();
                        Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"));
                        cursor.close();

                        myDataBase
                                .insert("Settings", null,
                                        getUpdateSiteUserSystemSettingsContentValues());

                        setDOBForUpdateSiteUser();

                        insertActivitySensorSettings(updateDetails.getActivitySensorSettings());

                        for (int i = 0; i < updateDetails
                                .getDeviceClassDurationSetting().size(); i++) {

                            myDataBase.insert(
                                    "DeviceClassDurationSettings",
                                    null,
                                    getUpdateSiteUserDeviceClassSettingsContentValues(i));
                        }

                        myDataBase
                                .insert("GlucoseSettings",
                                        null,
                                        getUpdateSiteUserGlucoseSettingsContentValues());

                        insertSyncRecordHistory();
                        insertUserSyncSettings();

                        DatabaseManager.getInstance().closeDatabase();

                        Constants.IS_CLOUD = false;
                        Constants.IS_GUEST = false;

                        try {
                            setDetailsForUpdateSiteUser();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        publishProgress(getString(R.string.Progress_Synchronization));
                        Synchronization synchronization = new Synchronization(
                                PersonalInfoScreen.this);
                        int syncValue = synchronization.startSynchronization();

                        // Invalid, deleted and locked users return ERROR; a password reset is
                        // logged and also reaches the ERROR return below.
                        if (syncValue == INVALID_USER) {
                            return ERROR;
                        } else if (syncValue == DELETED_USER) {
                            return ERROR;
                        } else if (syncValue == USER_LOCKED) {
                            return ERROR;
                        } else if (syncValue == USER_PASS_RESET) {
                            log.error("UpdateSiteUserRegistrationTask : USER PASSWORD RESET SERVER SIDE");
                        } else if (syncValue == SYNC_SUCCESSFUL) {
                            publishProgress(getString(R.string.Progress_Synchronization_Completed));
                            return START_DEVICE_INFO_SCREEN;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Error while perform UpdateSiteUserRegistrationTask : " + e.getMessage());
                return ERROR;
            }

            return ERROR;
        }

        @Override
        protected void onProgressUpdate(String... value) {
            progressDialog.setMessage(value[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success this task navigates itself, making the same IS_APP_TOUR_SHOWN choice as
            // showConfirmMailDialog.
            if (result == START_DEVICE_INFO_SCREEN) {
                SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                Boolean isAppTourShown = pref.getBoolean("IS_APP_TOUR_SHOWN", false);

                if (isAppTourShown) {
                    Intent mMainIntent = new Intent(PersonalInfoScreen.this, DeviceInfoListScreen.class);
                    mMainIntent.putExtra("From", 0);
                    startActivity(mMainIntent);
                    finish();
                } else {
                    Intent mDashboardIntent = new Intent(PersonalInfoScreen.this, AppTourIntroductionScreen.class);
                    mDashboardIntent.putExtra("From", 0);
                    mDashboardIntent.putExtra("ACTION", AppTour.ACTION_GOTO_DEVICELIST_SCREEN);
                    mDashboardIntent.putExtra("ACTION_URL", "instructionstart/guest");
                    startActivity(mDashboardIntent);
                    finish();
                }
            } else if (result == ACCOUNT_BLOCKED) {
                showError(getResources().getString(R.string.Account_Blocked));
            } else if (result == ERROR) {
                showError(getResources().getString(
                        R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    /**
     * Stores a guest account locally with no network call: onPreExecute shows the progress dialog,
     * doInBackground sets a fixed APP_DEVICE_ID and runs insertGuestUserData, and onPostExecute
     * navigates on success. A false result only closes the dialog and leaves the user on this
     * screen.
     */
    private class GuestUserTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(PersonalInfoScreen.this);

            // Shown unconditionally, unlike in the registration tasks, which check whether it is
            // already showing.
            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set before the inserts, because every guest Source value is built from
            // Constants.APP_DEVICE_ID.
            Constants.APP_DEVICE_ID = "******";
            return insertGuestUserData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                log.error("Log in AS Guest User");

                SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                Boolean isAppTourShown = pref.getBoolean("IS_APP_TOUR_SHOWN", false);

                // changeLocale runs only on the path that goes straight to the device list; the
                // app-tour path leaves the locale as it is.
                if (isAppTourShown) {
                    changeLocale();
                    Intent mMainIntent = new Intent(PersonalInfoScreen.this, DeviceInfoListScreen.class);
                    mMainIntent.putExtra("From", 0);
                    startActivity(mMainIntent);
                    finish();
                } else {
                    Intent mDashboardIntent = new Intent(PersonalInfoScreen.this, AppTourIntroductionScreen.class);
                    mDashboardIntent.putExtra("From", 0);
                    mDashboardIntent.putExtra("ACTION", AppTour.ACTION_GOTO_DEVICELIST_SCREEN);
                    mDashboardIntent.putExtra("ACTION_URL", "instructionstart/guest");
                    startActivity(mDashboardIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Asks the server whether its synchronization version matches before any account is created. A
     * reply containing a "Message" key counts as an error; otherwise Boolean.valueOf makes "true"
     * in any letter case a match and every other text a mismatch.
     */
    private class CheckSyncVersion extends
            AsyncTask<Void, Void, Integer> {
        /**
         * Result codes local to this task, separate from the synchronization codes of the outer
         * class even where the numbers coincide.
         */
        private static final int VERSION_MATCH = 7;
        private static final int VERSION_NOT_MATCH = 8;
        private static final int OTHER_ERROR = 9;

        @Override
        protected void onPreExecute() {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(PersonalInfoScreen.this);
            log.error("Check Sync Version");
            progressDialog.setMessage(getResources().getString(
                    R.string.login_dialog_desc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            boolean result;
            try {
                // A null reply makes contains throw, and that exception, like any other, ends in
                // the catch below as OTHER_ERROR.
                String response = CheckSyncVersionService.callWebErvice();
                log.error("Synchronization Version Response : " + response);
                if (!response.contains("\"Message\"")) {
                    result = Boolean.valueOf(response);
                    if (result) {
                        log.error("Synchronization Version Match");
                        return VERSION_MATCH;
                    } else if (!result) {
                        log.error("Synchronization Version Not Match");
                        return VERSION_NOT_MATCH;
                    } else {
                        log.error("Getting Other Error");
                        return OTHER_ERROR;
                    }
                } else {
                    log.error("Response contain message : Other Error");
                    return OTHER_ERROR;
                }

            } catch (Exception e) {
                Log.e(TAG, "CheckSyncVersion", e);
                log.error("CheckSyncVersion - ", e);
                return OTHER_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On a match the progress dialog stays open and UserOperationTask takes it over; both
            // failure results close it and show an error.
            if (result == VERSION_NOT_MATCH) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                showError(getResources().getString(
                        R.string.Synchronization_Version_NotMatched));
            } else if (result == VERSION_MATCH) {
                new UserOperationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == OTHER_ERROR) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                showError(getResources().getString(
                        R.string.ServerRequest_Msg_Failed));
            }
        }
    }
}
