/*
 * Runs the e-mail and password sign-in screen: it restyles both fields as the user types, enables
 * the login button only for a well-formed address with a non-empty password, and offers a
 * forgot-password request. A login click takes one of two routes. When Constants.IS_CLOUD is set,
 * UpdateGuestUser posts the current local user's profile and rewrites that user's rows from the
 * answer. Otherwise CheckSyncVersion must report a matching version before WebServiceTask
 * validates the credentials, userOperations reads the answer and UserOperationTask inserts or
 * updates the local rows. The tasks share state through fields such as webResponse, validateUser,
 * flag and isGDPRAcceptedByUser and through the global Constants, whose USER_ID must be set before
 * any per-user query. Without server-side GDPR consent, the GDPR dialog or an activity result
 * decides whether the pending rows are written or the user goes back to the welcome screen.
 */
package com.cydezo.authentication.login

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SynchronizationDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.GDPRDialog
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory
import android.content.Intent
import android.util.Base64
import android.util.Log
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.createUserInfoMap
import com.cydezo.deviceClass.dashboard.TabbedActivity
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.slf4j.Logger
import android.content.ContentValues
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.cydezo.common.utility.webService.getJsonDataForLoginToApi
import com.cydezo.common.utility.webService.getJsonDataForLogoutFromApi
import com.cydezo.common.utility.webService.getJsonDataForSourceDeviceId
import org.json.JSONObject
import android.content.pm.PackageManager
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.core.json.WeightSettings
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.cydezo.application.ApplicationMgmt
import net.zetetic.database.sqlcipher.SQLiteDatabase
import com.cydezo.appLaunch.WelcomeScreenNew
import org.json.JSONException
import android.net.ConnectivityManager
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings
import com.obbetia.connect.healthmanager.core.json.Settings
import com.obbetia.connect.healthmanager.core.json.UserDetails
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import com.cydezo.common.ClientHandleActivity
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.webService.ApiHelper.ApiUrl
import com.cydezo.common.utility.webService.getValidateUserInfoMap
import java.text.ParseException
import com.cydezo.authentication.registration.DeviceInfoListScreen
import com.cydezo.user.ProfileUpdateScreen
import com.obbetia.connect.healthmanager.core.json.ForgotPasswordModel
import com.cydezo.common.sync.Synchronization

/**
 * Implements View.OnClickListener, so the login button and the forgot-password label share one
 * onClick that dispatches on the view id.
 */
class LogInScreenNew : BaseActivity(), View.OnClickListener {

    /**
     * Created in init; reads and writes the per-user settings tables. It is used both by the
     * offline credential fallback and when server settings are stored, so it must exist before any
     * login path runs.
     */
    private lateinit var settingsDataHelper: SettingsDataHelper
    private lateinit var btnNameInfoNext: SHCButton
    private lateinit var etLogInEmail: SHCEditText
    private lateinit var etLogInPassword: SHCEditText
    private lateinit var lblForgotYourPassword: TextView

    private lateinit var tvEmailValidation: SHCTextView
    private lateinit var tvPassValidation: SHCTextView

    /**
     * Parsed validate-user answer. userOperations sets it first, and UserOperationTask parses it
     * again from the same webResponse. Every content-value builder that reads it may only run
     * after one of those parses.
     */
    private lateinit var validateUser: GetValidateUserDetails
    /**
     * Parsed create-user answer on the cloud route. It stays null until UpdateGuestUser sets it,
     * and the getUpdated…CV builders dereference it with !!, so they may only run inside that task
     * after a non-null parse.
     */
    private var newUserDetails: PostCreateNewUserDetails? = null

    /**
     * Value of the intent extra From; only ClientHandleActivity, compared case-insensitively,
     * pre-fills the e-mail field in init.
     */
    private var fromWhere: String? = null
    private lateinit var userDataHelper: UserDataHelper

    private lateinit var synchronizationDataHelper: SynchronizationDataHelper
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Encrypted preference store for the per-user keys AccessToken_<id> and SyncIntervalTime_<id>.
     * getDeviceIdForDevice reads and refreshes them, and deleteUserDetails removes them.
     */
    private lateinit var synchronizationPreferences: SHCSecurePreferences

    /**
     * Stays 0 until the GDPR dialog or an activity result reports acceptance, then becomes 1. The
     * row builders and insert methods check it to stamp fresh consent fields and to queue the user
     * row for synchronization through manageHistory.
     */
    private var isGDPRAcceptedByUser = 0

    private lateinit var gdprDialog: GDPRDialog

    private lateinit var utilities: Utilities

    /**
     * One dialog shared by every task: showProgressDialog creates it on first use and
     * onProgressUpdate changes its message. A task must therefore have shown it in onPreExecute
     * before publishing progress, or the !! there fails.
     */
    private var progressDialog: SHCProgressDialog? = null
    /**
     * Raw JSON of the last validate-user or create-user call. It is written on a background thread
     * and parsed later by userOperations and UserOperationTask, so those must not run before the
     * call has returned.
     */
    private var webResponse: String? = null
    /**
     * Gate read by performTask. userOperations clears it when the server rejects the login or the
     * account is blocked, and the replace dialog clears it on No. Paths that start a
     * UserOperationTask set it true again.
     */
    private var flag = true
    /**
     * Status that opened the GDPR dialog. gdprResultHandler compares it with
     * START_DATA_PRIVACY_SCREEN_ESUSER to choose between updating the stored row and inserting a
     * new user.
     */
    private var gdprRequestCode = -1

    lateinit var toolbar: Toolbar

    /**
     * Shared watcher that checkEditText attaches to both fields. It recomputes the button state in
     * onTextChanged and again in afterTextChanged, so each edit runs checkMailPassword twice with
     * the same outcome.
     */
    var textWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            checkMailPassword()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {
            //Call enable disable button logic here..
            checkMailPassword()
        }
    }

    /**
     * Order matters: displayToolbar and init assign the lateinit views and helpers before
     * checkEditText and setTextWatcher attach listeners to them. The button starts disabled until
     * the watchers see a valid address and a password, and gdprResultHandler registers the
     * receiver for the GDPR dialog's answer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_login_screen_new)
        displayToolbar()
        init()
        checkEditText()
        setButtonEnableDisable(false)
        setTextWatcher();
        gdprResultHandler()
    }


    /**
     * Property initializers run while the activity is constructed, before onCreate, so log is
     * ready in every callback even though it is declared after onCreate.
     */
    private val log = LoggerFactory.getLogger(LogInScreenNew::class.java)
    
    /**
     * Assigns the views, click listeners and helpers that the watchers, onClick and all tasks rely
     * on; it must run before any of them.
     */
    private fun init() {
        fromWhere = intent.getStringExtra("From")
        etLogInEmail = findViewById(R.id.ed_login_emailadd)
        etLogInPassword = findViewById(R.id.ed_login_password)

        // Only arrivals tagged ClientHandleActivity get the address from EmailAfterRegistration,
        // shown in black text; any other or missing From value leaves the field as the layout
        // defines it.
        if (fromWhere != null && fromWhere.equals("ClientHandleActivity", true))
        {
            etLogInEmail.setText(intent.getStringExtra("EmailAfterRegistration"))
            etLogInEmail.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
        }

        lblForgotYourPassword = findViewById(R.id.lblForgotYourPassword)

        tvEmailValidation = findViewById(R.id.tvEmailValidation)
        tvPassValidation = findViewById(R.id.tvPassValidation)
        // The older log-in screen (healthcoach/login/LogInScreenNew) shares this layout: its Next and Back stay off this form.
        for (id in intArrayOf(R.id.btn_name_info_next, R.id.btn_name_info_prev)) findViewById<View>(id).visibility = View.GONE


        val lbl =
            resources.getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_ForgotPassword)
        // Wraps the localized label in underline tags so Html.fromHtml renders it underlined; mode
        // 0 is the legacy parsing mode.
        val labelForgotPassword = "\u003Cu\u003E$lbl\u003C/u\u003E"
        lblForgotYourPassword.text =
            Html.fromHtml(labelForgotPassword, 0)

        lblForgotYourPassword.setOnClickListener(this)

        // btn_info_next is the view id that onClick treats as the login action.
        btnNameInfoNext = findViewById(R.id.btn_info_next)
        btnNameInfoNext.setOnClickListener(this)
        userDataHelper = UserDataHelper()
        settingsDataHelper = SettingsDataHelper(this)
        // This store only receives IsFreshLogin from this screen: true after a new user is
        // inserted and false after an existing row is updated.
        sharedPreferences =
            getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE)
        synchronizationDataHelper = SynchronizationDataHelper(this)

        synchronizationPreferences = SHCSecurePreferences(
            this, "Synchronization", "WmTfYa?anLG", true
        )

        utilities = Utilities()

        gdprDialog = GDPRDialog()

    }

    /**
     * Adds a second pair of listeners that only restyle the fields. The shared textWatcher handles
     * the button state, so both sets run independently on every keystroke.
     */
    fun setTextWatcher(){
        etLogInEmail?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                emailWatcherEmail()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        etLogInPassword?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                passwordWatcherValidation()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
    }

    /**
     * Restyles the e-mail field by the pattern check alone. A match hides the hint and restores
     * the normal background and black text. A mismatch, including an empty field, shows the hint
     * in orange and switches to the bordered background. Errors are logged and leave the previous
     * style.
     */
    private fun emailWatcherEmail() {
        try {
            val userEnteredMail = etLogInEmail?.text.toString()
            if(utilities.verifyEmailPattern(userEnteredMail)) {
                tvEmailValidation?.setVisibility(View.GONE)
                etLogInEmail?.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.round_corner_bg_edit_text, null);
                etLogInEmail?.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
            }
            else
            {
                tvEmailValidation?.setVisibility(View.VISIBLE)
                tvEmailValidation?.setTextColor(
                    resources.getColor(
                        com.dalnenor.bleapi.R.color.common_Orange,
                        null
                    )
                )
                etLogInEmail?.background =
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.border_round_corner_bg_edit_text,
                        null
                    );
            }
        } catch (e: Exception) {
            log.error("$TAG emailWatcherEmail() ", e)
        }
    }

    /**
     * Tests only for an empty password. tvPassValidation keeps its visibility and only changes
     * colour, orange when empty and black otherwise, together with the field background.
     */
    private fun passwordWatcherValidation() {
        try {
            if (TextUtils.isEmpty(etLogInPassword?.text.toString())) {
                tvPassValidation?.setTextColor(
                    resources.getColor(
                        com.dalnenor.bleapi.R.color.common_Orange,
                        null
                    )
                )

                etLogInPassword?.background =
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.border_round_corner_bg_edit_text,
                        null
                    )
            } else {
                tvPassValidation?.setTextColor(
                    resources.getColor(
                        com.dalnenor.bleapi.R.color.black,
                        null
                    )
                )
                etLogInPassword?.background =
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.round_corner_bg_edit_text,
                        null
                    )
                etLogInPassword?.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
            }

        } catch (ex: Exception) {
            log.error("$TAG passwordWatcherValidation ", ex)
        }
    }

    /**
     * Shows the toolbar titled with the login label. Only the back callback acts, and it routes to
     * onBackPressed, so the welcome-screen rule there also applies to the toolbar arrow. Save and
     * info do nothing.
     */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManagement =
            ToolbarManagement(this)
        toolbarManagement.showToolbar(
            this,
            toolbar,
            true,
            true,
            true,
            resources.getString(com.dalnenor.bleapi.R.string.lbl_btn_login),
            false,
            false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {
                }

                override fun clickInfoButton() {
                }
            }
        )
    }

    /**
     * Login path: validation shows its own dialog and returns false on bad input, and a missing
     * connection ends in the no-internet dialog. Otherwise IS_CLOUD chooses between refreshing the
     * current local user through performTask and a full credential check that begins with
     * CheckSyncVersion. Exceptions are only logged.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.btn_info_next) {
            try {
                if (validation()) {
                    if (haveInternet()) {
                        if (Constants.IS_CLOUD)
                            performTask()
                        else {
                            // The credential route signs in as a registered account, so the guest
                            // marker is cleared before the tasks run.
                            Constants.IS_GUEST = false
                            log.error("Login Start")
                            // Only a matching synchronization version leads on to WebServiceTask;
                            // CheckSyncVersion.onPostExecute decides.
                            CheckSyncVersion().execute()
                        }
                    } else {
                        showError(
                            resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
                            resources.getString(com.dalnenor.bleapi.R.string.Warning_NoInternet)
                        )
                    }
                }
            } catch (e: Exception) {
                log.error("onClick() - ", e);
            }
        } else if (view.id == R.id.lblForgotYourPassword) {
            // Forgot-password path: an empty or malformed address only highlights the field, turns
            // the hint orange and shows it. The request is sent only for a well-formed address
            // while a connection is reported.
            if (etLogInEmail.getText()!!.length <= 0 || !utilities.verifyEmailPattern(
                    etLogInEmail.getText().toString()
                )
            ) {

                tvEmailValidation.setVisibility(View.VISIBLE)
                tvEmailValidation.setTextColor(
                    resources.getColor(
                        com.dalnenor.bleapi.R.color.common_Orange,
                        null
                    )
                )
                etLogInEmail.setHintTextColor(
                    resources.getColorStateList(
                        com.dalnenor.bleapi.R.color.common_Orange,
                        null
                    )
                )


                etLogInEmail.background =
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.border_round_corner_bg_edit_text,
                        null
                    )

            } else {
                if (haveInternet()) {
                    try {
                        ForgotPasswordTask().execute()
                    } catch (e: Exception) {
                        log.error(TAG, "Error in ForgotPasswordTask : $e")
                    }

                } else {
                    showError(
                        resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
                        resources.getString(com.dalnenor.bleapi.R.string.Warning_NoInternet)
                    )
                }
            }
        }
    }

    /**
     * validation copies both fields here. The address loses leading and trailing characters up to
     * and including the space character, while the password is kept exactly as typed. Both the
     * server calls and the local fallback read these.
     */
    private var userEmail: String = ""
    private var userPassword: String = ""

    /**
     * Collects every problem into one message, shows it and returns false. Example: both fields
     * empty gives the required-field text, the e-mail hint and the password label on three lines.
     * An empty password with a malformed address gives the required-field text, the password label
     * and the e-mail validation text. validateEmail also toggles the e-mail hint.
     */
    private fun validation(): Boolean {
        var requiredFlag = false
        userEmail = etLogInEmail.getText().toString().trim { it <= ' ' }
        userPassword = etLogInPassword.getText().toString()
        val requiredFieldMessage =
            getString(com.dalnenor.bleapi.R.string.Validations_RequireFieldMessage)
        var message = ""

        if (userEmail.length == 0) {

            // trimIndent drops the blank first and last lines and the indentation, so this
            // evaluates to the required-field text, one line break and the e-mail hint label.
            message = requiredFieldMessage + """
                
                ${getString(com.dalnenor.bleapi.R.string.lbl_hint_email)}
                """.trimIndent()
            requiredFlag = true
        }

        if (userPassword.length == 0) {

            // When the e-mail check already started the message, only the password label is
            // appended. Otherwise the required-field header is added first, so it appears exactly
            // once.
            message =
                if (requiredFlag) message + "\n" + getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_Password)
                else requiredFieldMessage + "\n" + getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_Password)
            requiredFlag = true
        }

        // validations for email
        if (userEmail.length != 0) {

            // Only a non-empty address is pattern-checked, so an empty address is reported as
            // missing rather than malformed.
            if (!validateEmail()) {

                message =
                    if (message.length != 0) message + "\n" + getString(com.dalnenor.bleapi.R.string.Validations_EmailValidationMessage) else getString(
                        com.dalnenor.bleapi.R.string.Validations_EmailValidationMessage
                    )


                requiredFlag = true
            }
        }


        if (requiredFlag) {

            showError(
                resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
                message
            )


            return false
        }

        return true
    }

    /**
     * Attaches the shared text watcher to the email and password fields
     **/
    private fun checkEditText() {
        etLogInEmail.addTextChangedListener(textWatcher)
        etLogInPassword.addTextChangedListener(textWatcher)
    }

    /**
     * checkMailPassword() - check the mail and password are given or not
     * if given then call the SetEnableDisableButton with value true
     */
    private fun checkMailPassword() {
        // An empty address counts as invalid without calling the pattern check. The button is
        // enabled only when the address passes and the password is non-empty; password length and
        // content are not checked.
        val isValidMail: Boolean = if (!TextUtils.isEmpty(etLogInEmail.text.toString())) {
            utilities.verifyEmailPattern(etLogInEmail.text.toString())
        } else {
            false
        }

        val isPasswordIsEmpty: Boolean =
            TextUtils.isEmpty(etLogInPassword.text.toString())

        //means mail and password are valid then,
        if (isValidMail && !isPasswordIsEmpty) {
            setButtonEnableDisable(true)
        } else {
            setButtonEnableDisable(false)
        }
    }

    /**
     * setButtonEnableDisable() - enable and disable the next button as per the mail and password given and valid or not
     * if yes then enable next button else disable
     */
    private fun setButtonEnableDisable(isEnable: Boolean) {
        // Background and enabled state change together, so the orange button is the clickable one
        // and the light-orange one ignores taps.
        btnNameInfoNext?.background = ResourcesCompat.getDrawable(
            resources,
            if (isEnable) R.drawable.round_corner_bg_button_orange else R.drawable.round_corner_bg_button_lightorange,
            null
        )
        btnNameInfoNext?.isEnabled = isEnable
    }

    /**
     * Companion members are shared by all instances of the screen. userCusrsorEU in particular
     * outlives the task that sets it and is read later by the GDPR callbacks.
     */
    companion object {
        private const val TAG = "LogInScreenNew"
        private  const val INTERNET_NOT_WORKING = 0
        private const val USER_EXISTS = 1
        private const val ANOTHER_USER_EXISTS = 2
        private const val ERROR = 3
        private const val ERROR_IN_MAIL_SENDING = "ErrorInMailSending"

        private const val USER_DOES_NOT_EXIST = "UserDoesNotExist"
        /**
         * Cursor of the stored guest-to-cloud User row. UserOperationTask keeps it open while
         * consent is pending, and insertLoginRespOfExsistingUserIntoDatabase reads its UserId and
         * closes it when that row is processed.
         */
        private var userCusrsorEU: Cursor? = null
        /**
         * Status that UserOperationTask returns for an existing row without consent, and that the
         * GDPR handlers test. It equals the request code 104 in onActivityResult and differs from
         * the task's own statuses 0 to 5.
         */
        private var START_DATA_PRIVACY_SCREEN_ESUSER = 104
        /**
         * Public key name matching the IsFreshLogin preference, which the insert methods write as
         * a literal.
         */
        const val IS_FRESH_LOGIN = "IsFreshLogin"

    }

    /**
     * This method shows error dialog.
     */
    fun showError(header: String, msg: String) {
        // Shows a single-button dialog whose callbacks are empty, so pressing OK only closes it.
        // Any failure to show it is logged with its stack trace.
        try {
            val informationDialog = SHCInformationDialog()
            informationDialog.showInformationSingleButtonDialog(
                    this, header, msg, false,
                    resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
                    object : DialogClickCallBacks {
                        override fun clickDialogButtonYes() {

                        }

                        override fun clickDialogButtonCancel() {
                        }
                    }
            )
        } catch (e: Exception) {
            log.error("$TAG showError - error:${Log.getStackTraceString(e)}")
        }
    }


    /* ===============================================================
     * Email Validation
     *  ==============================================================*/
    private fun validateEmail(): Boolean {
        // Checks the stored userEmail, not the live field, so validation must copy it first. A
        // match hides the hint, a mismatch shows it in orange, and an exception yields false.
        try {
            return if (Utilities().verifyEmailPattern(userEmail)) {
                tvEmailValidation!!.visibility = View.GONE
                true
            } else {
                tvEmailValidation!!.visibility = View.VISIBLE
                tvEmailValidation!!.setTextColor(resources.getColor(R.color.common_Orange, null))
                false
            }
        } catch (e: Exception) {
        }
        return false
    }


    /**
     * Reads the user's language from the settings table and applies it as the app locale.
     */
    private fun changeLocale() {
        // Reads the Language column of the current user's Settings row into Constants.LANGUAGE and
        // applies it together with the platform separator and meridian strings. Constants.USER_ID
        // must already name the logged-in user; with no row the locale is left unchanged.
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null)
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                Constants.LANGUAGE = cursor.getString(cursor.getColumnIndex("Language"))
                com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(
                        Constants.LANGUAGE,
                        this,
                        com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator(this),
                        com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian(this)
                )
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * This method used for cancel progress dialog.
     */
    private fun cancelProgressDialog() {
        // Does nothing when no dialog was created or it is already hidden, so every result path
        // can call it without checking first.
        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing)
                    progressDialog!!.dismiss()
            }
        } catch (e: Exception) {
            log.error("$TAG cancelProgressDialog - error:${Log.getStackTraceString(e)}")
        }
    }

    /**
     * This method show progress dialog get value from parameter like messages, cancelable.
     */
    private fun showProgressDialog(context: Context, message: String, isCancelable: Boolean) {
        // Reuses the one dialog instance: a later call updates the message and cancelable flag and
        // calls show again with the same tag. Any exception is only logged.
        try {
            if (progressDialog == null)
                progressDialog = SHCProgressDialog()
            progressDialog!!.setMessage(message)
            progressDialog!!.isCancelable = isCancelable
            progressDialog!!.show(supportFragmentManager, TAG, true)
        } catch (e: Exception) {
            log.error("$TAG cancelProgressDialog - error:${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Handles the server's validation response for the entered credentials.
     */
    private fun userOperations() {
        // Runs on the main thread after WebServiceTask. Order of checks: NotVerified ends in the
        // verify dialog; a set max-failed-attempts flag ends as Account_Blocked; a valid user goes
        // on to the stored-account check below; an invalid one falls back to the local credentials
        // unless the status is reset.
        validateUser = Gson().fromJson(webResponse, GetValidateUserDetails::class.java)
        val isValidUser = java.lang.Boolean.valueOf(validateUser.isValidUser)
        log.debug(
                "$TAG" + "Check Response :: IsValidUser: " + isValidUser + " , UserStatus: " + validateUser
                        .userStatus + " , sendMaxFailedPasswordAttemptEmail: "
                        + validateUser.getsendMaxFailedPasswordAttemptEmail()
        )
        if (!TextUtils.isEmpty(validateUser.userStatus)) {
            // Unverified accounts are asked to verify their e-mail first
            if (validateUser.userStatus.equals("NotVerified", ignoreCase = true)) {
                cancelProgressDialog()
                showEmailVerifyDialog()
                return
            }
        }
        if (!validateUser.getsendMaxFailedPasswordAttemptEmail()) {
            if (isValidUser) {
                // The query lists User rows whose upper-cased address differs from the entered
                // one, that is, rows of other accounts. When none exist, the login continues
                // directly with UserOperationTask(false).
                val db = DatabaseManager.getInstance().openDatabase()
                val cursor = db.query(
                        "User", null, "UPPER(EmailId)" +
                        "<>?", arrayOf(userEmail.uppercase(Locale.getDefault())), null, null, null
                )
                try {
                    // The first such row is compared with the server's trimmed address,
                    // case-sensitively. Equality continues the login. A mismatch or a null EmailId
                    // records that row's UserId and asks whether to replace that account.
                    if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                        if (cursor.getColumnIndex("EmailId") != -1 && cursor.getString(
                                        cursor.getColumnIndex(
                                                "EmailId"
                                        )
                                ) != null
                        ) {
                            if (validateUser.email.trim { it <= ' ' } == cursor.getString(
                                            cursor.getColumnIndex(
                                                    "EmailId"
                                            )
                                    ).trim()) {
                                flag = true
                                // false tells UserOperationTask to keep the stored users and only
                                // add or update the signed-in one.
                                UserOperationTask().execute(false)
                            } else {
                                cancelProgressDialog()
                                Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"))
                                // Constants.USER_ID now names the other account, which
                                // UserOperationTask(true) removes through deleteUserDetails if the
                                // user agrees.
                                userExistDialog()
                            }
                        } else {
                            cancelProgressDialog()
                            Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"))
                            userExistDialog()
                        }
                    } else {
                        flag = true
                        UserOperationTask().execute(false)
                    }
                } catch (e: Exception) {
                    log.error("userOperations() - ", (e))
                } finally {
                    // Closes the cursor and releases the database on every path, including after
                    // an exception in the checks above.
                    cursor!!.close()
                    DatabaseManager.getInstance().closeDatabase()
                }
            } else {
                cancelProgressDialog()
                flag = false
                // A server status of reset shows the reset-password message and skips the local
                // credential check.
                if ("reset" == validateUser.userStatus || validateUser
                                .userStatus == "reset"
                ) {
                    log.error("$TAG userOperations : Password reset")
                    showError(
                            resources.getString(R.string.login_error_header),
                            resources.getString(R.string.sync_reset_password_serverside)
                    )
                } else {
                    // Fall back to the credentials stored on the device
                    if (checkForLoginUser(
                                    etLogInEmail!!.text.toString().trim { it <= ' ' },
                                    getEncryptedPassword(etLogInPassword!!.text.toString().trim { it <= ' ' })
                            ) == 1
                    ) {
                        val intent = Intent(this, TabbedActivity::class.java)
                        TabbedActivity.isFromOtherActivity = true
                        startActivity(intent)
                        finish()
                        return
                    }
                    log.error("$TAG userOperations : InvalidCredentials")
                    showError(
                            resources.getString(R.string.login_error_header),
                            resources.getString(R.string.Validations_InvalidCredentials)
                    )
                }
            }
        } else {
            // A set max-failed-attempts flag is reported as a blocked account whatever isValidUser
            // says.
            log.error("userOperations : Account_Blocked")
            cancelProgressDialog()
            flag = false
            showError(
                    resources.getString(R.string.login_error_header),
                    resources.getString(R.string.Account_Blocked)
            )
        }
    }

    /**
     * Encrypts the password with Triple DES, keyed by the MD5 digest of MD5_HASH_KEY.
     *
     * @param password plain password
     * @return the Base64 encoded cipher text, or an empty string on failure
     */
    private fun getEncryptedPassword(password: String): String {
        var returnvalue = ""
        try {
            val uniData = password.toByteArray(Charset.forName("UTF-8"))
            val md5Hash_Key = Constants.MD5_HASH_KEY
            // Get MD5 digest for the specified bytes
            val digest = MessageDigest.getInstance("MD5")
            digest.update(md5Hash_Key.toByteArray(), 0, md5Hash_Key.length)
            val key = digest.digest()

            // Create a cipher with the MD5 digest.
            val cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding")
            val securekey = SecretKeySpec(key, "DESede")
            cipher.init(Cipher.ENCRYPT_MODE, securekey)
            // ECB mode with PKCS5 padding gives the same output for the same password and key,
            // which lets checkForLoginUser compare the result directly with the stored Password
            // column.
            val stringInByte = cipher.doFinal(uniData)

            // Return the Base64 encoded string.
            returnvalue = Base64.encodeToString(stringInByte, Base64.NO_WRAP)
        } catch (e: Exception) {
            log.error("Problem in encrypt given password$e")
        }
        return returnvalue
    }

    /**
     * This method show dialog if user already exist in device.
     */
    private fun userExistDialog() {
        // Yes starts UserOperationTask(true), which deletes the account named by Constants.USER_ID
        // before storing the new login. No only clears flag, leaving both accounts and the closed
        // progress dialog as they are.
        try {
            SHCInformationDialog().showInformationDoubleButtonDialog(
                    this,
                    resources.getString(R.string.Alert_Header),
                    getString(R.string.Registration_AnotherUserAlreadyExists),
                    false,
                    Enumeration.getDialogButton.doubleButtonDialog.value,
                    resources.getString(R.string.btn_Yes),
                    getString(R.string.btn_No),
                    object : DialogClickCallBacks {
                        override fun clickDialogButtonYes() {
                            flag = true
                            UserOperationTask().execute(true)
                        }

                        override fun clickDialogButtonCancel() {
                            flag = false
                        }
                    }
            )
        } catch (e: Exception) {
            log.error("$TAG userExistDialog - error:${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Performs task
     */
    private fun performTask() {
        // flag starts true. Once userOperations or the replace dialog clears it, this route does
        // nothing until some path sets it true again.
        if (flag) {
            UpdateGuestUser().execute()
        }
    }

    /**
     * Loads the stored profile of the current user into Constants and posts the user info to the server.
     *
     * @return the server response
     */
    @Throws(IOException::class)
    private fun callExistingUserWebService(): String? {
        // Reads the current user's DOB (stored as epoch milliseconds), heights and gender into
        // Constants first, then posts the entered address and password to the create-user
        // endpoint. Both the database reads and the network call run on the caller's thread, here
        // UpdateGuestUser's background thread.
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.query(
                "User",
                null,
                "UserId=" + Constants.USER_ID,
                null,
                null,
                null,
                null
        )
        if (cursor.count != 0) {
            if (cursor.moveToFirst() && !cursor.isAfterLast) {
                val dob = Date(cursor.getLong(cursor.getColumnIndex("DOB")))
                val calendar = Calendar.getInstance()
                calendar.time = dob
                // Sets Calendar.HOUR, MINUTE, SECOND and MILLISECOND to zero before the date is
                // formatted into Constants.DOB with the dash pattern.
                calendar[Calendar.HOUR] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                Constants.DOB = Constants.getDateFormatting(
                        Date(calendar.timeInMillis),
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                        false
                )
                Constants.HeightCM = cursor.getInt(cursor.getColumnIndex("HeightCM"))
                Constants.HeightInch = cursor.getInt(cursor.getColumnIndex("HeightInch"))
                Constants.HeightFeet = cursor.getInt(cursor.getColumnIndex("HeightFeet"))
                Constants.Gender = cursor.getInt(cursor.getColumnIndex("Gender"))
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()

        // Keeps the answer in webResponse as well as returning it.
        webResponse = ApiHelper.makeAPiCall(
                createUserInfoMap(userEmail, userPassword),
                ApiHelper.ApiUrl.POST_CREATE_NEW_USER
        )

        return webResponse
    }

    /**
     * Builds the Settings update from newUserDetails but keeps this device's FIRST_DAY_OF_WEEK.
     * The query only tests that a Settings row exists for the user; its columns are not read.
     * Without a row the values are empty and Constants.LANGUAGE is unchanged.
     */
    private fun getUpdatedSystemSettingsCV(): ContentValues {
        //System Settings
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor =
            db.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null)

        val cv = ContentValues()
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                cv.put("UserId", Constants.USER_ID)
                cv.put("DateFormat", newUserDetails!!.settings.dateFormat)
                cv.put("TimeFormat", newUserDetails!!.settings.timeFormat)
                cv.put("MetricFormat", newUserDetails!!.settings.metricFormat)
                cv.put("Language", newUserDetails!!.settings.language)
                cv.put("Version", newUserDetails!!.settings.version)
                cv.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK)
                cv.put("GlobalTime", newUserDetails!!.settings.globalTime)
                cv.put("CreatedDate", newUserDetails!!.settings.createdDate)
                cv.put("UpdatedDate", newUserDetails!!.settings.updatedDate)
                cv.put("Revision", newUserDetails!!.settings.revision)
                cv.put("DeletedDate", newUserDetails!!.settings.deletedDate)
                cv.put("IsDeleted", newUserDetails!!.settings.isDeleted)
                cv.put("IsNewRecord", newUserDetails!!.settings.isNewRecord)
                cv.put("Source", newUserDetails!!.settings.source)
                Constants.LANGUAGE = newUserDetails!!.settings.language
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
        return cv
    }


    /**
     * Same pattern for GlucoseSettings: values come from newUserDetails only when a row exists for
     * the user, and IsNewRecord is always written as true.
     */
    private fun getUpdatedGlucoseSettingsCV(): ContentValues {
        //Glucose Settings
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.rawQuery(
            "Select * From GlucoseSettings where UserId=" + Constants.USER_ID,
            null
        )
        val cv = ContentValues()
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                cv.put("UserId", Constants.USER_ID)
                cv.put("DisplayUnit", newUserDetails!!.glucoseSettings.displayUnit)
                cv.put("TargetStartValue_mmol", newUserDetails!!.glucoseSettings.targetStartValue_mmol)
                cv.put("TargetEndValue_mmol", newUserDetails!!.glucoseSettings.targetEndValue_mmol)
                cv.put("TargetStartValue_mgdl", newUserDetails!!.glucoseSettings.targetStartValue_mgdl)
                cv.put("TargetEndValue_mgdl", newUserDetails!!.glucoseSettings.targetEndValue_mgdl)
                cv.put("Revision", newUserDetails!!.glucoseSettings.revision)
                cv.put("IsDeleted", newUserDetails!!.glucoseSettings.isDeleted)
                cv.put("IsNewRecord", true)
                cv.put("GlobalTime", newUserDetails!!.glucoseSettings.globalTime)
                cv.put("Source", newUserDetails!!.glucoseSettings.source)
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
        return cv
    }

    /**
     * Copies the server's activity settings into the shared
     * Constants.currentUserActivitySensorSettings only when an ASSettings row exists, then returns
     * that shared object. Without a row the previous values are returned unchanged, and the caller
     * passes the result to updateASSettingsForHC.
     */
    private fun getCurrentActivitySensorSettings(sensorSettings: ActivitySensorSettings): ActivitySensorSettings {
        //************Activity Sensor Settings************
        val activitySettingsQRY =
            "Select * From ASSettings where UserId=" + Constants.USER_ID
        val db = DatabaseManager.getInstance().openDatabase()
        val cursorAS: Cursor = db.rawQuery(activitySettingsQRY, null)
        try {
            if (cursorAS.count != 0) {
                if (cursorAS.moveToFirst()) {
                    Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
                    Constants.currentUserActivitySensorSettings.goalSteps = sensorSettings.goalSteps
                    Constants.currentUserActivitySensorSettings.goalUnit = sensorSettings.goalUnit
                    Constants.currentUserActivitySensorSettings.goalSleep = sensorSettings.goalSleep
                    Constants.currentUserActivitySensorSettings.weightKg = sensorSettings.weightKg
                    Constants.currentUserActivitySensorSettings.weightPound = sensorSettings.weightPound
                    Constants.currentUserActivitySensorSettings.strideWalkCM = sensorSettings.strideWalkCM
                    Constants.currentUserActivitySensorSettings.strideWalkFt = sensorSettings.strideWalkFt
                    Constants.currentUserActivitySensorSettings.strideWalkInch = sensorSettings.strideWalkInch
                    Constants.currentUserActivitySensorSettings.strideRunCM = sensorSettings.strideRunCM
                    Constants.currentUserActivitySensorSettings.strideRunFt = sensorSettings.strideRunFt
                    Constants.currentUserActivitySensorSettings.strideRunInch = sensorSettings.strideRunInch
                    Constants.currentUserActivitySensorSettings.createdDate = sensorSettings.createdDate
                    Constants.currentUserActivitySensorSettings.revision = sensorSettings.revision
                    Constants.currentUserActivitySensorSettings.deletedDate = sensorSettings.deletedDate
                    Constants.currentUserActivitySensorSettings.isDeleted = sensorSettings.isDeleted
                    Constants.currentUserActivitySensorSettings.isNewRecord = sensorSettings.isNewRecord
                    Constants.currentUserActivitySensorSettings.source = sensorSettings.source
                    Constants.currentUserActivitySensorSettings.updatedSource = sensorSettings.updatedSource
                    Constants.currentUserActivitySensorSettings.alarmStatus = sensorSettings.alarmStatus
                    Constants.currentUserActivitySensorSettings.alarmHour = sensorSettings.alarmHour
                    Constants.currentUserActivitySensorSettings.alarmMinute = sensorSettings.alarmMinute
                    Constants.currentUserActivitySensorSettings.macAddress = sensorSettings.macAddress
                    Constants.currentUserActivitySensorSettings.over100PctGoal = sensorSettings.over100PctGoal
                    Constants.currentUserActivitySensorSettings.activeMode = sensorSettings.activeMode
                    Constants.currentUserActivitySensorSettings.calorieBurnedPerStep = sensorSettings.calorieBurnedPerStep
                }
            }
            cursorAS.close()
        } catch (e: Exception) {
            log.error(TAG + "getCurrentActivitySensorSettings" + e)
            Log.d(TAG, "getCurrentActivitySensorSettings : $e")
        } finally {
            DatabaseManager.getInstance().closeDatabase()
        }
        return Constants.currentUserActivitySensorSettings
    }

    /**
     * Side effects come first: guest flag, names, identifier and encrypted password are set in
     * Constants even when no User row exists, in which case the returned values are empty.
     * DeviceId comes from Constants.APP_DEVICE_ID, so UpdateGuestUser must settle that id before
     * calling this.
     */
    private fun getUpdateduserCV(): ContentValues {
        val selectUserQRY = "Select * From User where UserId=" + Constants.USER_ID
        val db = DatabaseManager.getInstance().openDatabase()
        val cursorUser = db.rawQuery(selectUserQRY, null)
        val cv = ContentValues()
        Constants.IS_GUEST = false
        Constants.FIRST_NAME = newUserDetails!!.firstName
        Constants.LAST_NAME = newUserDetails!!.lastName
        Constants.FINAL_IDENTIFIER = newUserDetails!!.finalIdentifier
        Constants.encryptedPassword = newUserDetails!!.encryptedPassword
        if (cursorUser.count != 0) {
            if (cursorUser.moveToFirst()) {
                cv.put("UserId", Constants.USER_ID)
                cv.put("FirstName", newUserDetails!!.firstName)
                cv.put("LastName", newUserDetails!!.lastName)
                cv.put("Gender", newUserDetails!!.gender)
                cv.put("HeightCM", newUserDetails!!.heightCm)
                cv.put("HeightFeet", newUserDetails!!.heightFeet)
                cv.put("HeightInch", newUserDetails!!.heightInch)
                cv.put("EMailId", newUserDetails!!.email)
                cv.put("Password", newUserDetails!!.encryptedPassword)
                cv.put("IsGuestUser", Constants.IS_GUEST)
                cv.put("ShowTutorial", true)
                cv.put("GlobalTime", newUserDetails!!.globalTime)
                cv.put("FinalIdentifier", newUserDetails!!.finalIdentifier)
                cv.put("DeviceId", Constants.APP_DEVICE_ID)
                cv.put("Source", newUserDetails!!.source)
            }
        }
        cursorUser.close()
        DatabaseManager.getInstance().closeDatabase()
        return cv
    }

    /**
     * Values for entry i of the server's device-class durations; i must be below the list size.
     * Revision comes from the top-level answer, not from the entry.
     */
    private fun getUpdatedDevicesettingsCV(i: Int): ContentValues {
        val cv_deviceclass = ContentValues()
        cv_deviceclass.put("UserId", Constants.USER_ID)
        cv_deviceclass.put("DeviceClassId", newUserDetails!!.deviceClassDurationSetting[i].deviceClassId)
        cv_deviceclass.put("Duration", newUserDetails!!.deviceClassDurationSetting[i].duration)
        cv_deviceclass.put("StartTime", newUserDetails!!.deviceClassDurationSetting[i].startTime)
        cv_deviceclass.put("EndTime", newUserDetails!!.deviceClassDurationSetting[i].endTime)
        cv_deviceclass.put("CreatedDate", newUserDetails!!.deviceClassDurationSetting[i].createdDate)
        cv_deviceclass.put("UpdatedDate", newUserDetails!!.deviceClassDurationSetting[i].updatedDate)
        cv_deviceclass.put("Revision", newUserDetails!!.revision)
        cv_deviceclass.put("DeletedDate", newUserDetails!!.deviceClassDurationSetting[i].deletedDate)
        cv_deviceclass.put("GlobalTime", newUserDetails!!.deviceClassDurationSetting[i].globalTime)
        cv_deviceclass.put("Source", newUserDetails!!.deviceClassDurationSetting[i].source)
        return cv_deviceclass
    }


    /**
     * Adds one SyncRecordHistory row per listed table for the current user, 22 in all, each
     * starting at history id 0. Constants.USER_ID must already be the final id, and each insert
     * opens and releases the database on its own.
     */
    private fun insertSyncRecordHistory() {

        syncHistoryTableName("ASSettings")
        syncHistoryTableName("DeviceClassDurationSettings")
        syncHistoryTableName("GlucoseMeasurement")
        syncHistoryTableName("GlucoseSettings")
        syncHistoryTableName("MeasurementMedicationRef")
        syncHistoryTableName("Measurements")
        syncHistoryTableName("Medication")
        syncHistoryTableName("ScaleMeasurement")
        syncHistoryTableName("User")
        syncHistoryTableName("Settings")
        syncHistoryTableName("UserDevices")
        syncHistoryTableName("UserTargetWeight")
        syncHistoryTableName("UserWHRManagement")
        syncHistoryTableName("ASMeasurements")
        syncHistoryTableName("ASMeasurementDetails")
        syncHistoryTableName("SleepDetails")
        syncHistoryTableName("SleepMaster")
        syncHistoryTableName("WeightSettings")
        syncHistoryTableName("PdfExportStatistics")
        syncHistoryTableName("UserProfilePicture")
        syncHistoryTableName("LoginActivity")
        syncHistoryTableName("ClientManagement")
    }


    private fun syncHistoryTableName(tableName: String) {
        val db = DatabaseManager.getInstance().openDatabase()
        val cv = ContentValues()
        cv.put("TableName", tableName)
        cv.put("LastsyncHistoryID", 0)
        cv.put("UserId", Constants.USER_ID)
        db.insert("SyncRecordHistory", null, cv)
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * Default synchronization preferences for the current user: automatic sync on, interval value
     * 30, wireless and mobile data allowed, roaming not allowed, not deleted.
     */
    private fun insertUserSyncSettings() {
        val db = DatabaseManager.getInstance().openDatabase()
        val cv = ContentValues()
        cv.put("UserId", Constants.USER_ID)
        cv.put("IsAutoSync", true)
        cv.put("SyncTimeInterval", 30)
        cv.put("IsDeleted", 0)
        cv.put("Wireless", true)
        cv.put("MobileDataConnection", true)
        cv.put("Roaming", false)
        db.insert("UserSyncSettings", null, cv)
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * Makes three calls in order: log in to the API with the stored token, store a refreshed token
     * and the sync interval, request a device id with that token, then log out. Returns the
     * trimmed id, "0" when the server reports DeviceNotVerified, or an empty string for any other
     * status or error. It makes network calls, so it runs only on background threads.
     */
    private fun getDeviceIdForDevice(
        finalIdentifier: String,
        softwareType: String,
        releaseVersion: String
    ): String {
        var deviceId = ""

        try {
            // Reads the token stored under Constants.USER_ID, so the caller must have set that id.
            var accessToken = synchronizationPreferences!!.getString("AccessToken_" + Constants.USER_ID)
            var objApiHelper = ApiHelper
            var jsonData = getJsonDataForLoginToApi(this, accessToken, finalIdentifier)
            var apiUrl = ApiHelper.ApiUrl.LOGIN_TO_API
            val response = objApiHelper.makeAPiCall(jsonData, apiUrl, this)
            Log.i(TAG, "Get Access Token Response : received")
            val accessTokenRefresh = Gson().fromJson<AccessToken>(
                response,
                AccessToken::class.java!!
            )
            // Only a Valid status leads to the device-id request; DeviceNotVerified returns "0" at
            // once and any other status leaves the result empty.
            if (accessTokenRefresh.userStatus == "Valid") {
                // Stores the refreshed token only when it differs, and uses it for the two calls
                // that follow.
                if (accessToken != accessTokenRefresh.accessToken) {
                    synchronizationPreferences!!.putString(
                        "AccessToken_" + Constants.USER_ID,
                        accessTokenRefresh.accessToken
                    )
                    accessToken = accessTokenRefresh.accessToken
                }

                synchronizationPreferences!!.putInt(
                    "SyncIntervalTime_" + Constants.USER_ID,
                    accessTokenRefresh.syncIntervalTime
                )

                objApiHelper = ApiHelper
                jsonData = getJsonDataForSourceDeviceId(
                    finalIdentifier,
                    releaseVersion,
                    softwareType
                )
                apiUrl = ApiHelper.ApiUrl.GET_DEVICE_ID_FOR_DEVICE
                val response = objApiHelper.makeAPiCall(jsonData, apiUrl, accessToken, this)

                objApiHelper = ApiHelper
                jsonData = getJsonDataForLogoutFromApi(accessToken)
                apiUrl = ApiHelper.ApiUrl.LOGOUT_FROM_API
                val logoutfrom = objApiHelper.makeAPiCall(jsonData, apiUrl, this)
                Log.i(TAG, "Generate DeviceID Response : " + logoutfrom)

                // The device-id answer is parsed only after the logout call, so a malformed answer
                // still leaves the API session closed.
                val jObject = JSONObject(response)

                // the device id comes back wrapped in one leading and one trailing character
                val deviceIdTmp: Any = jObject["deviceId"]
                // Example: a value whose text is five characters long yields its middle three. A
                // value shorter than two characters throws, and the catch below leaves the result
                // empty.
                deviceId =
                    deviceIdTmp.toString().substring(1, deviceIdTmp.toString().length - 1)
            } else if (accessTokenRefresh.userStatus != null && TextUtils.equals(
                    accessTokenRefresh.userStatus,
                    "DeviceNotVerified"
                )
            ) {
                log.debug("$TAG : " + "UpdateGuestUser:" + "USER_DEVICE_NOT_VERIFIED" + " - result: " + accessTokenRefresh.userStatus)
                return "0"
            }

        } catch (e: Exception) {
            log.error("getDeviceIdForDevice() - ", e)
        }

        return deviceId
    }

    /**
     * Copies the validated profile into Constants, keeping the typed password in plain form and
     * the server's encrypted one separately. UserOperationTask calls it before any row is written.
     */
    private fun setDetails() {

        Constants.FIRST_NAME = validateUser.firstName
        Constants.LAST_NAME = validateUser.lastName
        updateConstantDOB("setDetails", validateUser.dob)
        Constants.Gender = validateUser.gender
        Constants.HeightCM = validateUser.heightCm
        Constants.HeightFeet = validateUser.heightFeet
        Constants.HeightInch = validateUser.heightInch
        Constants.EMAIL_ID = validateUser.email
        Constants.PASSWORD = etLogInPassword!!.text.toString()
        Constants.encryptedPassword = validateUser.encryptedPassword
        Constants.FINAL_IDENTIFIER = validateUser.finalIdentifier
        Constants.BiologicalGender = validateUser.biologicalGender

        if (validateUser?.settings == null) {
            // no settings in the user details, fall back to the locally stored ones
            validateUser.Settings = settingsDataHelper.getCurrentUserSettings(Constants.USER_ID)
            setUserSettings(validateUser.Settings)
            validateUser.GlucoseSettings = settingsDataHelper.glucoseSettingsForUser
            setGlucoseSettings(validateUser.GlucoseSettings)
            validateUser.ActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID)
            setActivitySensorSettings(validateUser.ActivitySensorSettings)
        }
        Constants.LANGUAGE = validateUser.settings.language

        Constants.METRIC_FORMAT = validateUser.settings.metricFormat


        com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = validateUser.settings.dateFormat


        // DATE_FORMAT is assigned just before updateDateFormatter so the shared formatter is
        // rebuilt for the user's pattern before any later date handling.
        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.updateDateFormatter()
        com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = validateUser.settings.timeFormat

        //Glucose Settings
        Constants.TargetStartValue_mgdl = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetStartValue_mgdl
        )
        Constants.TargetEndValue_mgdl = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetEndValue_mgdl
        )
        Constants.TargetStartValue_mmol = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetStartValue_mmol
        )
        Constants.TargetEndValue_mmol = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetEndValue_mmol
        )

        Constants.DisplayUnit = validateUser.glucoseSettings.displayUnit

        //Activity Tracker Settings
        Constants.currentUserActivitySensorSettings.goalSteps = validateUser.activitySensorSettings.goalSteps

        Constants.currentUserActivitySensorSettings.goalSleep = validateUser.activitySensorSettings.goalSleep

        // goal is taken from the server's own goal value here, while setActivitySensorSettings
        // copies goalSteps into goal.
        Constants.currentUserActivitySensorSettings.goal = validateUser.activitySensorSettings.goal
    }

    /**
     * Copies only what the profile-update screen needs for accounts the server flags as
     * update-site users; this path writes nothing to the database.
     */
    private fun setUpdatesiteUserDetails() {
        Constants.FIRST_NAME = validateUser.firstName
        Constants.LAST_NAME = validateUser.lastName
        Constants.EMAIL_ID = validateUser.email
        Constants.PASSWORD = etLogInPassword!!.text.toString()
        Constants.KEY_IDENTIFIER = validateUser.keyIdentifier
    }

    /**
     * Builds the new User row from validateUser. DOB and CreatedDate are parsed with the dash
     * pattern and stored as milliseconds in a double, so an unparsable date throws ParseException
     * to the caller. Consent fields come from the current time and ANDROID when the user has just
     * accepted, otherwise from the server answer.
     */
    private fun getUserContentValues(): ContentValues
    {
        Constants.encryptedPassword=validateUser.encryptedPassword
        val userContentValues = ContentValues()
        val date= FORMATTER_HELPER.dfymdthmssDash!!.parse(validateUser.dob) as Date
        val createdDate= FORMATTER_HELPER.dfymdthmssDash!!.parse(validateUser.globalTime) as Date
        userContentValues.put("FirstName", validateUser.firstName)
        userContentValues.put("LastName", validateUser.lastName)
        userContentValues.put("Gender", validateUser.gender)
        userContentValues.put("DOB", date.time.toDouble())
        userContentValues.put("HeightCM", validateUser.heightCm)
        userContentValues.put("HeightFeet", validateUser.heightFeet)
        userContentValues.put("HeightInch", validateUser.heightInch)
        userContentValues.put("EMailId", validateUser.email)
        userContentValues.put("Password", validateUser.encryptedPassword)
        userContentValues.put("IsEmailVerified", validateUser.isEmailVerified)
        userContentValues.put("isDoubleOptInNewsletter", validateUser.isDoubleOptInNewsletter)
        userContentValues.put("BiologicalGender", validateUser.biologicalGender)
        // If accepted now set new GDPR details, else take them from the web service
        if(isGDPRAcceptedByUser==1)
        {
            val date=Date()
            userContentValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(date))
            userContentValues.put("GDPRAcceptedPlatform", "ANDROID")
            // Value to be set 1
            userContentValues.put("IsGDPRAccepted", isGDPRAcceptedByUser)
            userContentValues.put("GlobalTime", Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true))
        }
        else
        {
            userContentValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(validateUser.gdprAcceptedDateTime))
            userContentValues.put("GDPRAcceptedPlatform", validateUser.gdprAcceptedPlatform)
            userContentValues.put("IsGDPRAccepted", validateUser.isGDPRAccepted)
            userContentValues.put("GlobalTime", validateUser.globalTime.toString())
        }
        userContentValues.put("CreatedDate", createdDate.time.toDouble())
        userContentValues.put("ShowTutorial", true)
        userContentValues.put("IsNewRecord", true)
        userContentValues.put("IsGuestUser",Constants.IS_GUEST)
        userContentValues.put("GlobalTime", validateUser.globalTime.toString())
        userContentValues.put("FinalIdentifier", validateUser.finalIdentifier)
        userContentValues.put("DeviceId", Constants.APP_DEVICE_ID)
        userContentValues.put("Source",validateUser.source)
        return userContentValues
    }


    /**
     * Settings row for a newly inserted user; CreatedDate uses the user's globalTime rather than
     * the settings one. Version is put twice and the second put wins, so the column holds the
     * app's version label, for example versionName 3.2 gives "Version 3.2", or an empty string
     * when the package lookup fails.
     */
    private fun getSystemSettingContentValues(): ContentValues
    {
        val systemSettingContentValues = ContentValues()
        systemSettingContentValues.put("UserId", Constants.USER_ID)
        systemSettingContentValues.put("DateFormat",validateUser.settings.dateFormat)
        systemSettingContentValues.put("TimeFormat",validateUser.settings.timeFormat)
        systemSettingContentValues.put("MetricFormat", validateUser.settings.metricFormat)
        systemSettingContentValues.put("Language", validateUser.settings.language)
        systemSettingContentValues.put("Version", validateUser.settings.version)
        systemSettingContentValues.put("FirstDayOfWeek",Constants.FIRST_DAY_OF_WEEK)
        systemSettingContentValues.put("GlobalTime", validateUser.settings.globalTime)
        // Created Date
        systemSettingContentValues.put("CreatedDate",validateUser.globalTime)
        systemSettingContentValues.put("UpdatedDate", validateUser.settings.updatedDate)
        systemSettingContentValues.put("Revision", validateUser.settings.revision)
        systemSettingContentValues.put("DeletedDate", validateUser.settings.deletedDate)
        systemSettingContentValues.put("IsDeleted", validateUser.settings.isDeleted)
        systemSettingContentValues.put("IsNewRecord", validateUser.settings.isNewRecord)
        systemSettingContentValues.put("Source", validateUser.settings.source)
        // Get App Version
        var appVersion: String? = ""
        val pm = packageManager
        try {
            val pInfo = pm.getPackageInfo(packageName, 0)
            appVersion = "Version " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.error(TAG + "systemSettingContentValues" + e)
        }
        systemSettingContentValues.put("Version", appVersion)
        return systemSettingContentValues
    }


    /**
     * Fills the shared activity settings from the server answer, derives the calorie fields and
     * inserts the result with insertASSettingsForHC. goal is reset to 0 and updatedDate copies
     * createdDate. Any error other than a failed BMR calculation skips the insert and is only
     * logged.
     */
    private fun insertActivitySensorSettings(asSettings: ActivitySensorSettings)
    {
        try
        {
            Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
            // Goal Steps
            Constants.currentUserActivitySensorSettings.goalSteps = asSettings.goalSteps
            // Stride walk Cm
            Constants.currentUserActivitySensorSettings.strideWalkCM = asSettings.strideWalkCM
            // Stride walk feet
            Constants.currentUserActivitySensorSettings.strideWalkFt = asSettings.strideWalkFt
            // Stride walk inch
            Constants.currentUserActivitySensorSettings.strideWalkInch = asSettings.strideWalkInch
            // Stride run cm
            Constants.currentUserActivitySensorSettings.strideRunCM = asSettings.strideRunCM
            // Stride run feet
            Constants.currentUserActivitySensorSettings.strideRunFt = asSettings.strideRunFt
            // Stride run inch
            Constants.currentUserActivitySensorSettings.strideRunInch = asSettings.strideRunInch
            // Goal Unit
            Constants.currentUserActivitySensorSettings.goalUnit = asSettings.goalUnit
            // Goal
            Constants.currentUserActivitySensorSettings.goal = 0
            // goalSleep
            Constants.currentUserActivitySensorSettings.goalSleep = asSettings.goalSleep
            // Alarm status
            Constants.currentUserActivitySensorSettings.alarmStatus = asSettings.alarmStatus
            // Alarm hour
            Constants.currentUserActivitySensorSettings.alarmHour = asSettings.alarmHour
            // Alarm minute
            Constants.currentUserActivitySensorSettings.alarmMinute = asSettings.alarmMinute
            // Mac address
            Constants.currentUserActivitySensorSettings.macAddress = asSettings.macAddress
            // Over100pctGoal
            Constants.currentUserActivitySensorSettings.over100PctGoal = asSettings.over100PctGoal
            // weightKG
            Constants.currentUserActivitySensorSettings.weightKg = asSettings.weightKg
            // weightPound
            Constants.currentUserActivitySensorSettings.weightPound = asSettings.weightPound
            // CaloriesBurnedPerStep
            Constants.currentUserActivitySensorSettings.calorieBurnedPerStep = (693 * Constants.currentUserActivitySensorSettings.weightKg) - 4500
            // bmr calories
            var calorieConsumedBasedOnBodyMetabolism = 0
            // Worked example for the derivation above: weightKg 70 gives 693 × 70 − 4500 = 44010
            // as calorieBurnedPerStep. The BMR call has its own try, so a failure there still lets
            // the settings be inserted with bmr 0.
            try
            {
                calorieConsumedBasedOnBodyMetabolism = com.obbetia.connect.healthmanager.core.util.Utilities.calculateBMR( Constants.currentUserActivitySensorSettings.weightKg)
            }
            catch (e: Exception)
            {
                log.error(TAG + "insertActivitySensorSettings" + e)
            }
            //Created date
            Constants.currentUserActivitySensorSettings.createdDate = asSettings.createdDate
            // Updated Date
            Constants.currentUserActivitySensorSettings.updatedDate = asSettings.createdDate
            // Global time
            Constants.currentUserActivitySensorSettings.globalTime =asSettings.globalTime
            // Source
            Constants.currentUserActivitySensorSettings.source = asSettings.source
            Constants.currentUserActivitySensorSettings.updatedSource = asSettings.updatedSource
            Constants.currentUserActivitySensorSettings.bmr = calorieConsumedBasedOnBodyMetabolism
            Constants.currentUserActivitySensorSettings.calorieGoal = asSettings.calorieGoal
            settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings)
        }
        catch (e: Exception)
        {
            Log.d(TAG, "insertActivitySensorSettings : $e")
            log.error(TAG + "insertActivitySensorSettings" + e)
        }
    }



    /**
     * Row for entry i of the server's device-class list, with CreatedDate from the user's
     * globalTime and Revision from the top-level answer. The cast fails if an entry is not a
     * DeviceClassDurationSetting.
     */
    private fun getDeviceClassSettingContentValues(i: Int): ContentValues
    {
        val deviceClassSettingContentValues = ContentValues()
        deviceClassSettingContentValues.put("UserId", Constants.USER_ID)
        deviceClassSettingContentValues.put("DeviceClassId",(validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).deviceClassId)
        deviceClassSettingContentValues.put("Duration", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).duration)
        deviceClassSettingContentValues.put("StartTime", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).startTime)
        deviceClassSettingContentValues.put("EndTime", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).endTime)
        // Created Date
        deviceClassSettingContentValues.put("CreatedDate", validateUser.globalTime)
        deviceClassSettingContentValues.put("UpdatedDate", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).updatedDate)
        deviceClassSettingContentValues.put("Revision", validateUser.revision)
        deviceClassSettingContentValues.put("DeletedDate", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).deletedDate)
        deviceClassSettingContentValues.put("GlobalTime", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).globalTime)
        deviceClassSettingContentValues.put("Source", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).source)
        return deviceClassSettingContentValues
    }

    /**
     * New GlucoseSettings row from the server answer; CreatedDate and GlobalTime both come from
     * the user's globalTime.
     */
    private fun getGlucoseSettingsContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("UserId", Constants.USER_ID)
        contentValues.put("DisplayUnit", validateUser.glucoseSettings.displayUnit)
        contentValues.put(
            "TargetStartValue_mmol",
            validateUser.glucoseSettings.targetStartValue_mmol
        )
        contentValues.put("TargetEndValue_mmol", validateUser.glucoseSettings.targetEndValue_mmol)
        contentValues.put(
            "TargetStartValue_mgdl",
            validateUser.glucoseSettings.targetStartValue_mgdl
        )
        contentValues.put("TargetEndValue_mgdl", validateUser.glucoseSettings.targetEndValue_mgdl)
        contentValues.put("CreatedDate", validateUser.globalTime)
        contentValues.put("Revision", validateUser.glucoseSettings.revision)
        contentValues.put("IsDeleted", validateUser.glucoseSettings.isDeleted)
        contentValues.put("IsNewRecord", validateUser.glucoseSettings.isNewRecord)
        contentValues.put("GlobalTime", validateUser.globalTime)
        contentValues.put("IsNewRecord", true)
        contentValues.put("Source", validateUser.glucoseSettings.source)

        return contentValues
    }

    /**
     * Removes the account named by Constants.USER_ID, which userOperations set to the other stored
     * account, together with its token and sync-interval keys. It then resets the session
     * Constants, including device configurations and IS_CLOUD. It runs on UserOperationTask's
     * background thread before the new login is stored.
     */
    private fun deleteUserDetails() {
        userDataHelper!!.deleteUser(Constants.USER_ID, this)
        synchronizationPreferences!!.removeValue("AccessToken_" + Constants.USER_ID)
        synchronizationPreferences!!.removeValue("SyncIntervalTime_" + Constants.USER_ID)

        AccessToken().setPdfExportStatisticsDate(this)
        // USER_ID is cleared only after the per-user preference keys have been built from it.
        Constants.USER_ID = 0
        Constants.PASSWORD = ""
        Constants.FIRST_NAME = ""
        Constants.LAST_NAME = ""
        Constants.DOB = ""
        Constants.HeightCM = 0
        Constants.HeightFeet = 0
        Constants.HeightInch = 0
        Constants.IS_CLOUD = false
        Constants.IS_GUEST = false
        Constants.Gender = 0
        Constants.BiologicalGender = 0
        Constants.FINAL_IDENTIFIER = ""
        Constants.APP_DEVICE_ID = null
        /* Delete the BM75 Device Configuration */
        Constants.BM75DeviceConfiguration = null
        Constants.SBM67DeviceConfiguration = null
        Constants.SBM37DeviceConfiguration = null
        Constants.SBC53DeviceConfiguration = null
        Constants.GL50DeviceConfiguration = null
        Constants.currentBm75User = null
        Constants.currentSBM67User = null
        Constants.currentSBM37User = null
        Constants.currentSBC53User = null
        Constants.currentUserActivitySensorSettings = null
        // Ends with a fresh empty ActivitySensorSettings, so later code can set fields on
        // Constants.currentUserActivitySensorSettings without a null check.
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
    }

    /**
     * Queues the current User row for synchronization. For cloud or non-guest sessions it
     * serializes the row to JSON, formatting DOB, CreatedDate and UpdatedDate with the dash
     * pattern and DeviceId as text, and inserts it into SynchronizationQueue. It returns the new
     * row id, -1 when the insert fails, or 0 for a guest session outside cloud mode.
     */
    override fun manageHistory(): Long {
        var result = 0
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            // Get user Data
            val sb = StringBuilder()
            sb.append("Select * from User Where UserId=")
            sb.append(Constants.USER_ID)
            var objDB = DatabaseManager.getInstance().openDatabase()
            val cursor = objDB.rawQuery(sb.toString(), null)
            var strRecordData = CommonDataHelper.getJSONString(
                this@LogInScreenNew,
                cursor,
                "DOB@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                "CreatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                "UpdatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                "DeviceId@String@"
            )

            val cv = ContentValues()
            cv.put("UserId", Constants.USER_ID)
            cv.put("TableName", "User")
            cv.put("RecordData", strRecordData)

            result = objDB.insert("SynchronizationQueue", null, cv).toInt()
            cursor.close()
            DatabaseManager.getInstance().closeDatabase()
        }
        return result.toLong()
    }

    @Throws(Exception::class)
    fun insertLoginRespInDatabase(myDb: SQLiteDatabase) {
        // Order matters: the User row is inserted first and read back by FinalIdentifier to learn
        // its generated UserId, and every later row, history entry and preference uses that id.
        // This runs on the caller's thread, either UserOperationTask's background thread or the
        // main thread after GDPR consent.
        myDb.insert("User", null, getUserContentValues())


        val sb = StringBuilder()
        sb.append("Select * from User Where FinalIdentifier=?")
        val cursor = myDb.rawQuery(sb.toString(), arrayOf(validateUser.finalIdentifier))
        cursor.moveToFirst()
        Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"))
        cursor.close()

        /** Here we set userId so this method must be after login  */
        if (isGDPRAcceptedByUser == 1) manageHistory()

        myDb.insert("Settings", null, getSystemSettingContentValues())
        insertWeightSettings(validateUser.weightSettings)

        // Create the ActivitySensorSettings
        val activitySensorSettings = validateUser.activitySensorSettings

        insertActivitySensorSettings(activitySensorSettings)

        // Inserts one DeviceClassDurationSettings row per server entry; an empty list inserts
        // none.
        val arrDeviceClassSettings = validateUser.deviceClassDurationSetting
        var count = 0
        val length = arrDeviceClassSettings.size
        while (count < length) {
            myDb.insert(
                "DeviceClassDurationSettings",
                null,
                getDeviceClassSettingContentValues(count)
            )
            count++
        }

        myDb.insert("GlucoseSettings", null, getGlucoseSettingsContentValues())


        val queryLastLoggedInUser =
            "Select * from User where UserId=" + Constants.USER_ID
        val cursorLastLoggedInUser: Cursor =
            myDb.rawQuery(queryLastLoggedInUser, null)

        // Marks this user as last active, then clears the flag for every other user, so at most
        // one User row keeps IsLastActive set.
        if (cursorLastLoggedInUser != null && cursorLastLoggedInUser.count > 0) if (cursorLastLoggedInUser.moveToFirst()) {
            val cv = ContentValues()
            cv.put("IsLastActive", true)
            myDb.update("User", cv, "UserId=" + Constants.USER_ID, null)
        }
        cursorLastLoggedInUser.close()
        myDb.execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID)
        // Releases the handle opened by the caller; the helpers called below open and release
        // their own handles.
        DatabaseManager.getInstance().closeDatabase()

        insertSyncRecordHistory()

        insertUserSyncSettings()

        log.error("Insert values in Database Finish")

        // Locale and dashboard reset follow the writes because changeLocale reads the Settings row
        // just inserted.
        changeLocale()
        ApplicationMgmt.closeTabbedActivity()
        val sharedPref = sharedPreferences
        if (sharedPref != null) {
            val editor = sharedPref.edit()
            // true marks the first login of a newly inserted account; the update path for an
            // existing account writes false instead.
            editor.putBoolean(
                "IsFreshLogin",
                true
            )
            editor.commit()
        }
        log.error("Login Finish")
    }

    /**
     * Copies the server's target weight into the shared Constants object and inserts it. A null
     * argument inserts nothing, and errors are only logged.
     */
    private fun insertWeightSettings(weightSettings: WeightSettings?) {
        try {
            if (weightSettings != null) {
                Constants.currentUserWeightSettings.userId = Constants.USER_ID
                Constants.currentUserWeightSettings.targetWeightKg = weightSettings.targetWeightKg
                Constants.currentUserWeightSettings.targetWeightLb = weightSettings.targetWeightLb
                Constants.currentUserWeightSettings.createdDate = weightSettings.createdDate
                Constants.currentUserWeightSettings.updatedDate = weightSettings.updatedDate
                Constants.currentUserWeightSettings.globalTime = weightSettings.globalTime
                Constants.currentUserWeightSettings.source = weightSettings.source
                Constants.currentUserWeightSettings.updatedSource = weightSettings.updatedSource

                settingsDataHelper.insertWeightSettingsForHC(Constants.currentUserWeightSettings)
            }
        } catch (ex: Exception) {
            log.error("${TAG}, insertWeightSettings : $ex")
        }
    }

    /**
     * Replaces the old Source prefix of this user's rows with the current app type, version and
     * device id. The first 11 characters of the user's stored Source count as the old prefix.
     * Listed tables are updated for this user, DeviceClientDetails for all rows, and then history
     * rows, sync settings and a sync queue are created. A Source shorter than 11 characters or
     * null throws and is only logged, skipping every later step.
     */
    private fun sourceUpdateGuestToCloud(myDb: SQLiteDatabase) {
        try {
            val tableList: MutableList<String> = ArrayList()
            tableList.add("User")
            tableList.add("Settings")
            tableList.add("ASSettings")
            tableList.add("DeviceClassDurationSettings")
            tableList.add("Measurements")
            tableList.add("ScaleMeasurements")
            tableList.add("Medication")
            tableList.add("UserDevices")
            tableList.add("MeasurementMedicationRef")
            tableList.add("DeviceClientRelationship")
            tableList.add("ASMeasurementDetails")
            tableList.add("ASMeasurements")
            tableList.add("SleepMaster")
            tableList.add("WeightSettings")
            tableList.add("GlucoseSettings")

            val sourceAppTypeAndVersion =
                "${Constants.APP_TYPE_AND_VERSION}${Constants.APP_DEVICE_ID}"

            val cursor = myDb.query(
                "User", arrayOf<String>("Source"),
                "UserId=" + Constants.USER_ID, null, null, null, null
            )

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val strGuestSrc = cursor.getString(0)

                // Replace the stored source prefix with this app's source in every table
                val cutStr = strGuestSrc.substring(0, 11)
                var index = 0
                while (index < tableList.size) {
                    // The like pattern is the bound prefix followed by two % wildcards, which
                    // match like one, so only values starting with the old prefix change. replace
                    // then swaps every occurrence of that prefix in Source and UpdatedSource.
                    myDb.execSQL(
                        "Update " + tableList[index]
                                + " Set "
                                + "Source = replace(Source, ?, ?), "
                                + "UpdatedSource = replace(UpdatedSource, ?, ?) "
                                + "where UserId = " + Constants.USER_ID
                                + " And " + "(Source like ? || '%%' OR " + "UpdatedSource like ? || '%%')",
                        arrayOf<Any>(
                            cutStr, sourceAppTypeAndVersion,
                            cutStr, sourceAppTypeAndVersion,
                            cutStr, cutStr
                        )
                    )
                    index++
                }

                myDb.execSQL(
                    "Update DeviceClientDetails Set "
                            + "Source = replace(Source, ?, ?),"
                            + " UpdatedSource = replace(UpdatedSource, ?, ?) "
                            + "where (Source like ? || '%%' OR UpdatedSource like ? || '%%')",
                    arrayOf<Any>(
                        cutStr, sourceAppTypeAndVersion,
                        cutStr, sourceAppTypeAndVersion,
                        cutStr, cutStr
                    )
                )

                cursor.close()

                insertSyncRecordHistory()
                insertUserSyncSettings()
                Utilities().createSyncQAfterGuestToCloud(this)
            }
        } catch (lException: Exception) {
            log.error(" " + TAG + " sourceUpdateGuestToCloud ", lException)
        }
    }

    /**
     * Updates an existing guest-to-cloud User row instead of inserting one. The UserId is read
     * before moveToFirst, so the cursor must already be positioned, as UserOperationTask leaves
     * it. Password, DeviceId and GlobalTime always change. Verification, guest flags and
     * FinalIdentifier change only when isValidUser is true, which also triggers
     * sourceUpdateGuestToCloud. It ends by marking the user last active and writing IsFreshLogin
     * false.
     */
    private fun insertLoginRespOfExsistingUserIntoDatabase(
        myDb: SQLiteDatabase, usercursor: Cursor?, isValidUser: Boolean
    ) {
        try {
            var isGDPR = false
            Constants.USER_ID =
                usercursor!!.getInt(usercursor.getColumnIndex("UserId"))
            val userID = Constants.USER_ID
            // A UserId of 0 or less skips every row update in this block, but the last-active,
            // locale and preference steps below still run.
            if (usercursor.moveToFirst() && userID > 0) {
                log.error("Insert values in Database Start")
                val userValues = ContentValues()
                userValues.put("UserId", userID)
                userValues.put("DeviceId", Constants.APP_DEVICE_ID)
                userValues.put(
                    "Password",
                    validateUser.encryptedPassword
                )
                userValues.put(
                    "GlobalTime", validateUser.globalTime.toString()
                )

                if (isValidUser) {
                    userValues.put(
                        "IsEmailVerified",
                        validateUser.isEmailVerified
                    )
                    userValues.put("isGuestToCloud", 0)
                    userValues.put("IsGuestUser", false)
                    userValues.put(
                        "FinalIdentifier",
                        validateUser.finalIdentifier
                    )
                }
                /**
                 * GDPR agreed
                 */
                if (isGDPRAcceptedByUser == 1) {
                    isGDPR = true
                    val d = Date()
                    userValues.put(
                        "GDPRAcceptedDateTime",
                        UserDataHelper.getGDPRUTCFormatValue(
                            d
                        )
                    )
                    userValues.put(
                        "GDPRAcceptedPlatform",
                        "ANDROID"
                    )
                    userValues.put(
                        "IsGDPRAccepted",
                        isGDPRAcceptedByUser
                    )
                    userValues.put(
                        "GlobalTime",
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmsssDashWithTZ!!.format(
                            d
                        )
                    )
                }

                myDb.update(
                    "User",
                    userValues,
                    "UserId=" + userID,
                    null
                )
                if (isGDPR) {
                    manageHistory()
                }
                usercursor.close()

                var cursor = myDb.rawQuery(
                    "Select * from Settings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val settingsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val settingsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))

                    // Settings is touched only when its stored GlobalTime differs from the
                    // server's. The server time is parsed with the Z pattern and reformatted with
                    // the millisecond pattern before it is stored.
                    if (settingsGlobalTime != validateUser.settings.globalTime && settingsID > 0) {
                        val settingsValues = ContentValues()
                        settingsValues.put("UserId", userID)
                        settingsValues.put(
                            "GlobalTime",
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmsssDashWithTZ!!.format(
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssZDashWithTZ!!.parse(
                                    validateUser.settings.globalTime
                                )
                            )
                        )

                        myDb.update(
                            "Settings",
                            settingsValues,
                            "UserId=" + userID,
                            null
                        )
                    }
                    cursor.close()
                }

                cursor = myDb.rawQuery(
                    "Select * from GlucoseSettings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val glucoseSettingsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val glucoseSettingsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))

                    if (glucoseSettingsGlobalTime != validateUser.glucoseSettings.globalTime && glucoseSettingsID > 0) {
                        val glucoseSettingsValues = ContentValues()
                        glucoseSettingsValues.put("UserId", userID)


                        myDb.update(
                            "GlucoseSettings",
                            glucoseSettingsValues,
                            "UserId=" + userID,
                            null
                        )
                    }
                    cursor.close()
                }

                cursor = myDb.rawQuery(
                    "Select * from ASSettings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val assSettingsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val assSettingsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))

                    if (assSettingsGlobalTime != validateUser.glucoseSettings.globalTime && assSettingsID > 0) {
                        val assSettingsValues = ContentValues()
                        assSettingsValues.put("UserId", userID)
                        assSettingsValues.put(
                            "GlobalTime",
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssDash!!.format(
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssZDashWithTZ!!.parse(
                                    validateUser.glucoseSettings.globalTime
                                )
                            )
                        )

                        myDb.update(
                            "ASSettings",
                            assSettingsValues,
                            "UserId=" + userID,
                            null
                        )
                    }
                    cursor.close()
                }
                // Reloads the user's ASSettings into Constants after the possible GlobalTime
                // update above.
                setAsSettingsDetails()

                cursor = myDb.rawQuery(
                    "Select * from DeviceClassDurationSettings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val ddsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val ddsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))
                    if (validateUser.deviceClassDurationSetting != null) {
                        // Only the first server entry's GlobalTime is compared, against the first
                        // stored row for the user.
                        if (ddsGlobalTime != (validateUser.deviceClassDurationSetting[0] as DeviceClassDurationSetting).globalTime && ddsID > 0) {
                            val ddsValues = ContentValues()
                            ddsValues.put("UserId", userID)

                            myDb.update(
                                "DeviceClassDurationSettings",
                                ddsValues,
                                "UserId=" + userID,
                                null
                            )
                        }
                    }
                    cursor.close()
                }
            }
            val cursor =
                myDb.rawQuery(
                    "Select * from User where UserId=" + Constants.USER_ID,
                    null
                )
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                val userValues = ContentValues()
                userValues.put(
                    "IsLastActive",
                    java.lang.Boolean.valueOf(true)
                )
                myDb.update(
                    "User",
                    userValues,
                    "UserId=" + Constants.USER_ID,
                    null
                )
                // The Source rewrite runs only on the validated path; the GDPR consent paths pass
                // false and skip it.
                if (isValidUser) sourceUpdateGuestToCloud(myDb)
            }
            cursor.close()
            // The caller's handle is released before a fresh one clears IsLastActive for every
            // other user.
            DatabaseManager.getInstance().closeDatabase()
            DatabaseManager.getInstance().openDatabase()
                .execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID)
            DatabaseManager.getInstance().closeDatabase()
            log.error("Insert values in Database Finish")


            changeLocale()

            ApplicationMgmt.closeTabbedActivity()
            if (sharedPreferences != null) {
                val editor = sharedPreferences!!.edit()
                editor.putBoolean("IsFreshLogin", false)
                editor.commit()
            }
        } catch (e: Exception) {
            log.error(" " + TAG + " insertLoginRespOfExsistingUserIntoDatabase", e)
        }

    }

    /**
     * isFromOtherActivity is set on TabbedActivity's static state before it starts; the apply
     * block sets only that flag and leaves the intent unchanged. This screen is then finished.
     */
    fun startTabbedActivity() {
        // Start Dashboard Screen
        val intent = Intent(this, TabbedActivity::class.java).apply {
            TabbedActivity.isFromOtherActivity = true

        }
        startActivity(intent)
        finish()
    }

    /**
     * Receives the GDPR dialog's answer under the fragment result key gdpr_result. Code 1 records
     * consent and writes the pending login: an update of the stored row for the existing-user
     * status, otherwise a full insert from validateUser, followed by the dashboard. Any other
     * code, including the default -1, does nothing.
     */
    private fun gdprResultHandler() {
        supportFragmentManager.setFragmentResultListener(
            "gdpr_result",
            this
        ) { _, bundle ->
            when (bundle.getInt("result_code", -1)) {
                1 -> {

                    isGDPRAcceptedByUser = 1
                    val myDb: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
                    if (gdprRequestCode == START_DATA_PRIVACY_SCREEN_ESUSER) {
                        // Passes false, so the guest-to-cloud fields and the Source rewrite are
                        // skipped for this row.
                        insertLoginRespOfExsistingUserIntoDatabase(myDb, userCusrsorEU, false)
                    } else
                        insertLoginRespInDatabase(myDb)

                    startTabbedActivity()

                }
                // A decline drops the login, with the e-mail setDetails kept for it, and returns to
                // the welcome screen without writing anything.
                2 -> {
                    Constants.EMAIL_ID = ""
                    val intent = Intent(this, WelcomeScreenNew::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }
    /**
     * Same consent handling as gdprResultHandler for answers returned as an activity result.
     * Request 104 updates the stored row and 101 inserts a new user. Result 1 accepts, 2 goes to
     * the welcome screen, and other codes are ignored; errors are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 || requestCode == 104) {
            when (resultCode) {
                1 -> {
                    try {
                        isGDPRAcceptedByUser = 1
                        val myDb: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
                        if (requestCode == 104) {
                            insertLoginRespOfExsistingUserIntoDatabase(myDb, userCusrsorEU, false)
                        } else
                            insertLoginRespInDatabase(myDb)

                        startTabbedActivity()
                    } catch (e: Exception) {
                        log.error(TAG + "Error in insertLoginResponseIntoDatabase or Starting Welcome Screen  " + e)
                    }
                }
                2 -> {
                    try {
                        val intent = Intent(this, WelcomeScreenNew::class.java)
                        startActivity(intent)
                        finish()
                    } catch (e: Exception) {
                        log.error(TAG + "Error in insertLoginResponseIntoDatabase or Starting Welcome Screen  " + e)
                    }
                }
            }
        }
    }

    /**
     * Loads the user's first ASSettings row into the separate Constants step and stride fields and
     * into the shared settings object, with goal taken from GoalSteps. With no row nothing
     * changes. The handle comes straight from openDatabase and is released by closeDatabase at the
     * end.
     */
    private fun setAsSettingsDetails() {
        val asSettingsQuery = "Select * from ASSettings where UserId=" + Constants.USER_ID
        val cursor = DatabaseManager.getInstance().openDatabase().rawQuery(asSettingsQuery, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            Constants.GoalSteps =
                cursor.getInt(cursor.getColumnIndex("GoalSteps"))
            Constants.StrideWalkFt =
                cursor.getInt(cursor.getColumnIndex("StrideWalkFt"))
            Constants.StrideWalkCm =
                cursor.getInt(cursor.getColumnIndex("StrideWalkCm"))
            Constants.StrideRunInch =
                cursor.getInt(cursor.getColumnIndex("StrideRunInch"))
            Constants.StrideRunCm =
                cursor.getInt(cursor.getColumnIndex("StrideRunCm"))
            Constants.StrideRunFt =
                cursor.getInt(cursor.getColumnIndex("StrideRunFt"))
            Constants.StrideRunInch =
                cursor.getInt(cursor.getColumnIndex("StrideRunInch"))

            Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
            Constants.currentUserActivitySensorSettings.goalSteps =
                cursor.getInt(cursor.getColumnIndex("GoalSteps"))
            Constants.currentUserActivitySensorSettings.weightKg =
                cursor.getFloat(cursor.getColumnIndex("WeightKg"))
            Constants.currentUserActivitySensorSettings.weightPound =
                cursor.getFloat(cursor.getColumnIndex("WeightPound"))
            Constants.currentUserActivitySensorSettings.strideWalkCM =
                cursor.getInt(cursor.getColumnIndex("StrideWalkCm"))
            Constants.currentUserActivitySensorSettings.strideWalkFt =
                cursor.getInt(cursor.getColumnIndex("StrideWalkFt"))
            Constants.currentUserActivitySensorSettings.strideWalkInch =
                cursor.getInt(cursor.getColumnIndex("StrideWalkInch"))
            Constants.currentUserActivitySensorSettings.strideRunCM =
                cursor.getInt(cursor.getColumnIndex("StrideRunCm"))
            Constants.currentUserActivitySensorSettings.strideRunFt =
                cursor.getInt(cursor.getColumnIndex("StrideRunFt"))
            Constants.currentUserActivitySensorSettings.strideRunInch =
                cursor.getInt(cursor.getColumnIndex("StrideRunInch"))
            Constants.currentUserActivitySensorSettings.createdDate =
                cursor.getString(cursor.getColumnIndex("CreatedDate"))
            Constants.currentUserActivitySensorSettings.updatedDate =
                cursor.getString(cursor.getColumnIndex("UpdatedDate"))
            Constants.currentUserActivitySensorSettings.revision =
                cursor.getInt(cursor.getColumnIndex("Revision"))
            Constants.currentUserActivitySensorSettings.deletedDate =
                cursor.getString(cursor.getColumnIndex("DeletedDate"))
            Constants.currentUserActivitySensorSettings.isDeleted =
                cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0
            Constants.currentUserActivitySensorSettings.globalTime =
                cursor.getString(cursor.getColumnIndex("GlobalTime"))
            Constants.currentUserActivitySensorSettings.isNewRecord =
                cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0
            Constants.currentUserActivitySensorSettings.source =
                cursor.getString(cursor.getColumnIndex("Source"))
            Constants.currentUserActivitySensorSettings.updatedSource =
                cursor.getString(cursor.getColumnIndex("UpdatedSource"))
            Constants.currentUserActivitySensorSettings.goalUnit =
                cursor.getInt(cursor.getColumnIndex("GoalUnit"))
            Constants.currentUserActivitySensorSettings.goalSleep =
                cursor.getInt(cursor.getColumnIndex("GoalSleep"))
            Constants.currentUserActivitySensorSettings.alarmStatus =
                cursor.getInt(cursor.getColumnIndex("AlarmStatus")) > 0
            Constants.currentUserActivitySensorSettings.alarmHour =
                cursor.getInt(cursor.getColumnIndex("AlarmHour"))
            Constants.currentUserActivitySensorSettings.alarmMinute =
                cursor.getInt(cursor.getColumnIndex("AlarmMinute"))
            Constants.currentUserActivitySensorSettings.macAddress =
                cursor.getString(cursor.getColumnIndex("MACAddress"))
            Constants.currentUserActivitySensorSettings.over100PctGoal =
                cursor.getInt(cursor.getColumnIndex("Over100PctGoal")) > 0
            Constants.currentUserActivitySensorSettings.calorieBurnedPerStep =
                cursor.getFloat(cursor.getColumnIndex("CalorieBurnedPerStep"))
            Constants.currentUserActivitySensorSettings.setBMR(
                cursor.getInt(cursor.getColumnIndex("BMR")))
            Constants.currentUserActivitySensorSettings.calorieGoal =
                cursor.getInt(cursor.getColumnIndex("CalorieGoal"))
            Constants.currentUserActivitySensorSettings.goal =
                cursor.getInt(cursor.getColumnIndex("GoalSteps"))


        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * Like getCurrentActivitySensorSettings for weight: the server values go into
     * Constants.currentUserWeightSettings only when a WeightSettings row exists for the user, and
     * that shared object is returned either way.
     */
    private fun getCurrentWeightSettings(weightSettings: WeightSettings): WeightSettings {
        val weightSettingsQuery =
            "Select * From WeightSettings where UserId=" + Constants.USER_ID
        val cursor = DatabaseManager.getInstance().openDatabase().rawQuery(weightSettingsQuery, null)
        try {
            if (cursor != null && cursor.count != 0 && cursor.moveToFirst()) {
                Constants.currentUserWeightSettings.userId = Constants.USER_ID
                Constants.currentUserWeightSettings.targetWeightKg = weightSettings.targetWeightKg
                Constants.currentUserWeightSettings.targetWeightLb = weightSettings.targetWeightLb
                Constants.currentUserWeightSettings.createdDate = weightSettings.createdDate
                Constants.currentUserWeightSettings.revision = weightSettings.revision
                Constants.currentUserWeightSettings.deletedDate = weightSettings.deletedDate
                Constants.currentUserWeightSettings.isDeleted = weightSettings.isDeleted
                Constants.currentUserWeightSettings.isNewRecord = weightSettings.isNewRecord
                Constants.currentUserWeightSettings.source = weightSettings.source
                Constants.currentUserWeightSettings.updatedSource = weightSettings.updatedSource
            }
            cursor.close()
        } catch (e: Exception) {
            log.error(TAG + "getCurrentWeightSettings" + e)
            Log.d(TAG, "getCurrentWeightSettings : " + e)
        }
        return Constants.currentUserWeightSettings
    }

    /**
     * Body of the forgot-password request: the trimmed address, the app version number and the
     * platform Android. A JSON error is logged, and the object is returned with whatever keys were
     * already added.
     */
    private fun getRequestData(emailID: String): String {
        val reqObject = JSONObject()
        try {
            reqObject.put("emailAddress", emailID)
            reqObject.put("VersionNumber", Constants.APP_VERSION_Nr)
            reqObject.put("SourcePlatform", "Android")
        } catch (e: JSONException) {
            log.error("GetUpdatePasswordService - getRequestData JSON error:" + Log.getStackTraceString(e))
        } catch (e: Exception) {
            log.error("GetUpdatePasswordService - getRequestData error:" + Log.getStackTraceString(e))
        }
        return reqObject.toString()
    }

    /**
     * onDestroy and finish both set IS_NEW_TASK, so the flag is raised whether the screen closes
     * itself or is destroyed by the system.
     */
    override fun onDestroy() {
        super.onDestroy()
        Constants.IS_NEW_TASK = true
    }

    override fun onResume() {
        super.onResume()
        // Fails fast if settingsDataHelper has not been initialized
        settingsDataHelper
    }

    /**
     * Outside cloud mode, back opens the welcome screen before the default handling finishes this
     * one; in cloud mode it only goes back.
     */
    override fun onBackPressed() {
        if (!Constants.IS_CLOUD) {
            startActivity(Intent(this, WelcomeScreenNew::class.java))
        }
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    /**
     * This method checks for the login user
     *
     * @param email    - EmailId entered by user
     * @param password - Password entered by user
     * @return - 1 on login success, 2 on wrong password, 0 for an unknown user without internet, 3 otherwise
     */
    private fun checkForLoginUser(email: String, password: String): Int {
        val database = DatabaseManager.getInstance().openDatabase()
        var returnvalue = 3
        try {
            var cursor: Cursor? = database.query(
                "User",
                null,
                "UPPER(EmailId)=?", arrayOf(email.uppercase(FORMATTER_HELPER.centralLocale)), null, null, null
            )
            // First query: does any stored user have this address, ignoring case? Upper-casing
            // uses the helper's central locale, so the comparison does not depend on the device
            // locale.
            if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                cursor.close()
                // The second query adds the password. Callers pass it already encrypted, so it is
                // compared with the stored Password column as it is.
                cursor = database.query(
                    "User", null, "UPPER(EmailId)=? AND Password=?", arrayOf(email.uppercase(FORMATTER_HELPER.centralLocale), password), null, null, null
                )
                if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                    val userID = cursor.getInt(cursor.getColumnIndex("UserId"))
                    val userDetails: UserDetails = UserDataHelper.getCurrentUserDetails(userID)
                    // setUserDetails sets Constants.USER_ID, which the IsLastActive update below
                    // uses in its where clause, so these calls must stay in this order.
                    setUserDetails(userDetails)
                    val settings: Settings = settingsDataHelper.getCurrentUserSettings(userID)
                    setUserSettings(settings)
                    val glucoseSettings: GlucoseSettings = settingsDataHelper.glucoseSettingsForUser
                    setGlucoseSettings(glucoseSettings)
                    val activitySensorSettings: ActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(userID)
                    setActivitySensorSettings(activitySensorSettings)
                    cursor.close()
                    cursor = database.query("User", null, "UserId=?", arrayOf(userID.toString()), null, null, null)
                    if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                        val values = ContentValues()
                        values.put("IsLastActive", true)
                        database.update("User", values, "UserId=" + Constants.USER_ID, null)
                    }
                    cursor.close()
                    returnvalue = 1
                } else {
                    returnvalue = 2
                }
            } else {
                // For an unknown address the result is 0 when offline and 3 when online.
                if (!haveInternet()) {
                    returnvalue = 0
                } else {
                    returnvalue = 3
                }
            }
        } catch (e: Exception) {
            log.error(
                "$TAG : checkForLoginUser",
                e
            )
        } finally {
            // Releases the handle only while it is still open, on success and after exceptions
            // alike.
            if (database != null && database.isOpen) {
                DatabaseManager.getInstance().closeDatabase()
            }
        }
        return returnvalue
    }

    /**
     * Reports only whether the active network claims to be connected; it does not test whether the
     * server can be reached.
     */
    override fun haveInternet(): Boolean {
        val info = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return if (info == null || !info.isConnected) {
            false
        } else true
    }

    /**
     * This method take the user details from database and sets it to constants
     *
     * @param userDetails
     */
    @Throws(ParseException::class)
    private fun setUserDetails(userDetails: UserDetails) {
        // Copies the locally stored profile into Constants, including USER_ID and APP_DEVICE_ID,
        // and keeps the typed password in plain form next to the stored encrypted one.
        Constants.USER_ID = userDetails.userId
        Constants.APP_DEVICE_ID = userDetails.deviceId
        Constants.FIRST_NAME = userDetails.firstName
        Constants.LAST_NAME = userDetails.lastName
        updateConstantDOB("setUserDetails", userDetails.dob)
        Constants.Gender = userDetails.gender
        Constants.HeightCM = userDetails.heightCm
        Constants.HeightFeet = userDetails.heightFeet
        Constants.HeightInch = userDetails.heightInch
        Constants.EMAIL_ID = userDetails.email
        Constants.PASSWORD = etLogInPassword!!.text.toString()
        Constants.encryptedPassword = userDetails.password
        Constants.FINAL_IDENTIFIER = userDetails.finalIdentifier
        Constants.BiologicalGender = userDetails.biologicalGender
    }

    /**
     * This method take the settings details from database and sets it to constants
     *
     * @param settings
     */
    private fun setUserSettings(settings: Settings) {
        // Applies language, metric format and date and time formats globally; DATE_FORMAT is set
        // before updateDateFormatter so the formatter uses the user's pattern.
        Constants.LANGUAGE = settings.language
        Constants.METRIC_FORMAT = settings.metricFormat
        DATE_FORMAT = settings.dateFormat
        FORMATTER_HELPER.updateDateFormatter()
        TIME_FORMAT = settings.timeFormat
    }

    /**
     * This method take the glucose settings details from database and sets it to constants
     *
     * @param glucoseSettings
     */
    private fun setGlucoseSettings(glucoseSettings: GlucoseSettings) {
        Constants.TargetStartValue_mgdl = java.lang.Float.valueOf(glucoseSettings.targetStartValue_mgdl)
        Constants.TargetEndValue_mgdl = java.lang.Float.valueOf(glucoseSettings.targetEndValue_mgdl)
        Constants.TargetStartValue_mmol = java.lang.Float.valueOf(glucoseSettings.targetStartValue_mmol)
        Constants.TargetEndValue_mmol = java.lang.Float.valueOf(glucoseSettings.targetEndValue_mmol)
        Constants.DisplayUnit = glucoseSettings.displayUnit
    }

    /**
     * Copies the given activity sensor settings of the user to constants.
     */
    private fun setActivitySensorSettings(activitySensorSettings: ActivitySensorSettings) {
        // Copies every field of the given settings into the shared Constants object. A null or
        // empty MAC address is stored as an empty string, and goal is set from goalSteps.
        Constants.currentUserActivitySensorSettings.userId = activitySensorSettings.userId
        Constants.currentUserActivitySensorSettings.goalSteps = activitySensorSettings.goalSteps
        Constants.currentUserActivitySensorSettings.weightKg = activitySensorSettings.weightKg
        Constants.currentUserActivitySensorSettings.weightPound = activitySensorSettings.weightPound
        Constants.currentUserActivitySensorSettings.strideWalkCM = activitySensorSettings.strideWalkCM
        Constants.currentUserActivitySensorSettings.strideWalkFt = activitySensorSettings.strideWalkFt
        Constants.currentUserActivitySensorSettings.strideWalkInch = activitySensorSettings.strideWalkInch
        Constants.currentUserActivitySensorSettings.strideRunCM = activitySensorSettings.strideRunCM
        Constants.currentUserActivitySensorSettings.strideRunFt = activitySensorSettings.strideRunFt
        Constants.currentUserActivitySensorSettings.strideRunInch = activitySensorSettings.strideRunInch
        Constants.currentUserActivitySensorSettings.createdDate = activitySensorSettings.createdDate
        Constants.currentUserActivitySensorSettings.updatedDate = activitySensorSettings.updatedDate
        Constants.currentUserActivitySensorSettings.revision = activitySensorSettings.revision
        Constants.currentUserActivitySensorSettings.deletedDate = activitySensorSettings.deletedDate
        Constants.currentUserActivitySensorSettings.isDeleted = activitySensorSettings.isDeleted
        Constants.currentUserActivitySensorSettings.globalTime = activitySensorSettings.globalTime
        Constants.currentUserActivitySensorSettings.isNewRecord = activitySensorSettings.isNewRecord
        Constants.currentUserActivitySensorSettings.source = activitySensorSettings.source
        Constants.currentUserActivitySensorSettings.updatedSource = activitySensorSettings.updatedSource
        Constants.currentUserActivitySensorSettings.goalUnit = activitySensorSettings.goalUnit
        Constants.currentUserActivitySensorSettings.goalSleep = activitySensorSettings.goalSleep
        Constants.currentUserActivitySensorSettings.alarmStatus = activitySensorSettings.alarmStatus
        Constants.currentUserActivitySensorSettings.alarmHour = activitySensorSettings.alarmHour
        Constants.currentUserActivitySensorSettings.alarmMinute = activitySensorSettings.alarmMinute
        if (activitySensorSettings.macAddress != null && activitySensorSettings.macAddress.isNotEmpty()) {
            Constants.currentUserActivitySensorSettings.macAddress = activitySensorSettings.macAddress
        } else {
            Constants.currentUserActivitySensorSettings.macAddress = ""
        }
        Constants.currentUserActivitySensorSettings.over100PctGoal = activitySensorSettings.over100PctGoal
        Constants.currentUserActivitySensorSettings.calorieBurnedPerStep = activitySensorSettings.calorieBurnedPerStep
        Constants.currentUserActivitySensorSettings.bmr = activitySensorSettings.bmr
        Constants.currentUserActivitySensorSettings.calorieGoal = activitySensorSettings.calorieGoal
        Constants.currentUserActivitySensorSettings.goal = activitySensorSettings.goalSteps
    }

    /*
     * Shows Email not Verify dialog
     */
    private fun showEmailVerifyDialog() {
        // Both buttons go to ShowEmailVerifyDialogCallback, whose handlers are empty, so the
        // dialog only informs and the login stops here.
        val showEmailVerifyDialog = SHCInformationDialog()
        showEmailVerifyDialog.showInformationDoubleButtonDialog(
            this@LogInScreenNew,
            resources.getString(R.string.Alert_Header),
            getString(R.string.login_lbl_EmailNotVerify),
            false,
            Enumeration.getDialogButton.doubleButtonDialog.value,
            resources.getString(R.string.Btn_Cancel), getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            ShowEmailVerifyDialogCallback()
        )
    }

    /**
     * Start ConfirmSmartPhone
     */
    private fun startConfirmSmartPhoneScreen() {
        // Opens ClientHandleActivity with fromWhere set to this class name. Unlike the dashboard
        // paths, this screen is not finished and stays on the back stack.
        val intent = Intent(this@LogInScreenNew, ClientHandleActivity::class.java)
        intent.putExtra("fromWhere", "LogInScreenNew")
        startActivity(intent)
    }

    /**
     * WebService Task to login the user, getting User details and Settings details
     */
    private  inner class WebServiceTask : SHCThreading<Void?, Void?, String>() {
        /**
         * Shows a non-cancelable progress dialog that the result paths close.
         */
        override fun onPreExecute() {
            showProgressDialog(
                this@LogInScreenNew,
                resources.getString(R.string.login_dialog_desc), false
            )
        }

        /**
         * Posts the address and password to the validate-user endpoint and keeps the answer in
         * webResponse for userOperations. An exception closes the dialog on the UI thread and
         * returns whatever webResponse held before, which may be null.
         */
        override fun doInBackground(vararg voids: Void?): String? {
            try {
                log.error("Calling Webservice" + " GetValidateUserService")
                webResponse =
                    ApiHelper.makeAPiCall(getValidateUserInfoMap(this@LogInScreenNew, userEmail, userPassword), ApiUrl.GET_VALIDATE_USER.value, null, 1000, false, "POST")
            } catch (e: Exception) {
                log.error("WebServiceTask - ", e)
                runOnUiThread { cancelProgressDialog() }
            }
            return webResponse
        }

        /**
         * An empty result or the text error, in any case, ends in the server-failure dialog.
         * DeviceNotVerified opens the smartphone confirmation screen, and anything else goes to
         * userOperations, which parses webResponse again.
         */
        override fun onPostExecute(result: String?) {
            try {

                // Parsing happens before the emptiness check; Gson returns null for empty input,
                // and the object is only read inside the non-empty branch.
                val getValidateUserDetails = Gson().fromJson(result, GetValidateUserDetails::class.java)
                if (!TextUtils.isEmpty(result) && !result.equals("error", ignoreCase = true)) {

                    if (getValidateUserDetails.userStatus != null && TextUtils.equals(
                            getValidateUserDetails.userStatus,
                            "DeviceNotVerified"
                        )
                    ) {
                        cancelProgressDialog()
                        startConfirmSmartPhoneScreen()
                    } else {
                        log.error("Getting Response from Webservice")
                        userOperations()
                    }

                } else {
                    log.info("$TAG WebServiceTask - result : Login error : $result")
                    cancelProgressDialog()
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.ServerRequest_Msg_Failed)
                    )
                }
            } catch (e: Exception) {
                log.error("WebServiceTask - ", e)
                cancelProgressDialog()
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.ServerRequest_Msg_Failed)
                    )
                }
            }
        }
    }

    /**
     * Callback for the e-mail verification dialog
     */
    private inner class ShowEmailVerifyDialogCallback : DialogClickCallBacks {
        override fun clickDialogButtonCancel() {
        }

        override fun clickDialogButtonYes() {

        }
    }

    //<editor-fold desc="UserOperationTask">
    private inner class UserOperationTask: SHCThreading<Boolean?, String?, Int>()
    {
        /**
         * Statuses returned by doInBackground. The existing-user consent case returns the
         * companion value 104 instead, which none of these equal.
         */
        val START_TABBED_ACTIVITY = 0
        val START_DEVICE_SCREEN = 1
        val UPDATE_SITE_USER = 2
        val INVALID_USER_DETAILS = 3
        val ERROR = 4
        val START_DATA_PRIVACY_SCREEN = 5

        /**
         * Reset in onPreExecute and set from the parsed answer; onPostExecute uses it when
         * choosing the reset-password message.
         */
        var validUser = false

        override fun onPreExecute()
        {
            validUser = false
            showProgressDialog(this@LogInScreenNew, resources.getString(R.string.login_dialog_desc), false)
        }

        /**
         * params[0] true means the user agreed to replace another stored account, which is deleted
         * before anything else. The answer is then parsed again from webResponse, replacing the
         * instance userOperations created, and the returned status picks what onPostExecute shows.
         */
        public override fun doInBackground(vararg params: Boolean?): Int
        {
            if (params[0]!!) {
                deleteUserDetails()
            }
            var status = 0
            try
            {
                val jsonMgmt = Gson()
                validateUser = jsonMgmt.fromJson(webResponse, GetValidateUserDetails ::class.java)

                validUser = java.lang.Boolean.valueOf(validateUser.isValidUser)
                val isUpdateSiteUser = java.lang.Boolean.valueOf(validateUser.isUpdateSiteUser)
                var deviceId = validateUser.deviceId
                if (validUser)
                {
                    if (!isUpdateSiteUser)
                    {
                        // setDetails must come before the row writes so Constants and any fallback
                        // settings are in place.
                        setDetails()
                        val database = DatabaseManager.getInstance().openDatabase()
                        // Looks for a guest row already linked to this address. Its presence
                        // decides between update and insert below, and the cursor is left on its
                        // first row for the later reads.
                        val userCursor = database.rawQuery("Select * from User Where EmailId=? AND isGuestToCloud=1", arrayOf(validateUser.email))
                        userCursor.moveToFirst()
                        // The server's deviceId wins; only when it is null is one taken from the
                        // stored guest-to-cloud row, or derived from finalIdentifier when that row
                        // is missing or its DeviceId is null or empty.
                        if (deviceId == null)
                        {
                            if (userCursor.count > 0)
                            {
                                // A null or empty DeviceId column leads to a new id from the
                                // server.
                                val deviceIds = userCursor.getString(userCursor.getColumnIndex("DeviceId"))
                                if (!deviceIds.isNullOrEmpty())
                                {
                                    deviceId = userCursor.getString(userCursor.getColumnIndex("DeviceId"))
                                }
                                else
                                {
                                    val finalIdentifier = validateUser.finalIdentifier
                                    deviceId = getDeviceIdForDevice(finalIdentifier, "AN", synchronizationDataHelper!!.getLastReleaseVersion())
                                }
                            }
                            else
                            {
                                val finalIdentifier = validateUser.finalIdentifier
                                deviceId = getDeviceIdForDevice(finalIdentifier, "AN", synchronizationDataHelper!!.getLastReleaseVersion())
                            }
                        }
                        // The chosen id becomes global before any row is written, because both the
                        // insert and the update store Constants.APP_DEVICE_ID.
                        Constants.APP_DEVICE_ID = deviceId
                        if (userCursor.count == 0)
                        {
                            log.error("Insert values in Database Start")

                            // Server-side consent lets the new user be inserted at once; without
                            // it the GDPR dialog must answer first.
                            if (validateUser.isGDPRAccepted == 1)
                            {
                                insertLoginRespInDatabase(database)
                                status = START_TABBED_ACTIVITY
                            }
                            else
                            {
                                status = START_DATA_PRIVACY_SCREEN
                            }
                        }
                        else
                        {
                            log.error("Update data values in Database Start")
                            // For a stored row, its own IsGDPRAccepted decides, not the server's
                            // value. Without consent, the open cursor is kept in userCusrsorEU for
                            // the GDPR callbacks.
                            if (userCursor.getInt(userCursor.getColumnIndex("IsGDPRAccepted")) == 1)
                            {
                                insertLoginRespOfExsistingUserIntoDatabase(database, userCursor, true)
                                status = START_TABBED_ACTIVITY
                            }
                            else
                            {
                                userCusrsorEU = userCursor
                                status = START_DATA_PRIVACY_SCREEN_ESUSER
                            }
                        }
                    }
                    else
                    {
                        // Update-site users skip every database write and go to the profile update
                        // screen.
                        setUpdatesiteUserDetails()
                        status = UPDATE_SITE_USER
                    }
                }
                else
                {
                    log.error("UserOperationTask : INVALID_USER_DETAILS")
                    status = INVALID_USER_DETAILS
                }
            }
            catch (e: Exception)
            {
                log.error("UserOperationTask - ", e)
                // Any exception, including parse failures and errors in the inserts, ends as
                // ERROR.
                status = ERROR
            }
            return status
        }

        override fun onProgressUpdate(vararg values: String?)
        {
            super.onProgressUpdate(*values)
            // Shows only the first published value, replacing the progress text.
            progressDialog!!.setMessage(values[0])
        }

        /**
         * Closes the progress dialog before acting on the status. Navigation paths finish this
         * screen, while error paths leave it open for another attempt.
         */
        override fun onPostExecute(result: Int)
        {
            cancelProgressDialog()
            if (result == START_TABBED_ACTIVITY) {
                val intent = Intent(this@LogInScreenNew, TabbedActivity::class.java)
                TabbedActivity.isFromOtherActivity = true
                startActivity(intent)
                finish()
            }
            else if (result == START_DEVICE_SCREEN) {
                val intent = Intent(this@LogInScreenNew, DeviceInfoListScreen::class.java)
                startActivity(intent)
                finish()
            }
            else if (result == UPDATE_SITE_USER) {
                val intent = Intent(this@LogInScreenNew, ProfileUpdateScreen::class.java)
                Constants.IS_UPDATE_SITE_USER = true
                startActivity(intent)
                finish()
                // closeTabbedActivity runs after the profile screen has been started and this one
                // finished.
                ApplicationMgmt.closeTabbedActivity()
            }
            else if (result == INVALID_USER_DETAILS)
            {
                if (!isFinishing) {
                    // A reset status gets the reset-password text; every other invalid login gets
                    // the invalid-credentials text.
                    if (!validUser && ("reset" == validateUser.userStatus || validateUser.userStatus === "reset")) {
                        showError(resources.getString(R.string.login_error_header), resources.getString(R.string.sync_reset_password_serverside))
                    } else {
                        showError(resources.getString(R.string.login_error_header), resources.getString(R.string.Validations_InvalidCredentials))
                    }
                }
            }
            else if (result == START_DATA_PRIVACY_SCREEN || result == START_DATA_PRIVACY_SCREEN_ESUSER) {
                // Remembers which case opened the dialog, and isComingFrom tells the dialog
                // whether this is a new Login or a LoggedInUser.
                gdprRequestCode = result
                with(GDPRDialog.setGDPRDialogContext(this@LogInScreenNew!!)) {
                    val args = Bundle()
                    args.putString("isComingFrom",
                        if (result == START_DATA_PRIVACY_SCREEN)
                            "Login" else "LoggedInUser")
                    arguments = args
                    show(supportFragmentManager, "GDPRDialog")
                }
            }
            else
            {
                if (result == ERROR &&
                    !isFinishing)
                    showError(resources.getString(R.string.login_error_header), resources.getString(R.string.ServerRequest_Msg_Failed))
            }
        }
    }
    //</editor-fold>
    // Result codes: 7 = version matches, 8 = version does not match, 9 = request failed
    private inner class CheckSyncVersion : SHCThreading<Void?, Any?, Int>()
    {
        //<editor-fold desc="Override Methods">
        override fun onPreExecute() {
            log.error("Check Synchronization Version")
        }

        /**
         * Sends a GET with the encoded sync version appended to the URL. A null answer throws and
         * gives 9, and an empty answer or one containing a Message key also gives 9. The text
         * true, in any case, gives 7, and any other text, such as false, gives 8.
         */
        override fun doInBackground(vararg params: Void?): Int
        {
            var result: Int
            try
            {
                val response: String? = ApiHelper.makeAPiCall(ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.value + Constants.getEncodeSyncVersion(), null, 10000, false, "GET")
                log.error("Synchronization Version Response : $response")
                result = if (response!!.isEmpty())
                {
                    log.error("Getting Other Error")
                    9
                }
                else
                {
                    if (!response.contains("\"Message\""))
                    {
                        if (response.toBoolean())
                        {
                            log.error("Synchronization Version Match")
                            7
                        }
                        else
                        {
                            if (!response.toBoolean())
                            {
                                log.error("Synchronization Version Not Match")
                                8
                            }
                            else
                            {
                                log.error("Getting Other Error")
                                9
                            }
                        }
                    }
                    else
                    {
                        log.error("Response contain message : Other Error")
                        9
                    }
                }
            }
            catch (e: Exception)
            {
                log.error("CheckSyncVersion - ", e)
                result = 9
            }
            return result
        }

        /**
         * Only a match goes on to the credential check; 8 and 9 show their dialogs and the login
         * stops there.
         */
        override fun onPostExecute(result: Int) {
            when (result) {
                7 -> WebServiceTask().execute()
                8 -> if (!isFinishing) {
                    showError(resources.getString(R.string.login_error_header), resources.getString(R.string.Synchronization_Version_NotMatched))
                }
                9 -> if (!isFinishing) {
                    showError(resources.getString(R.string.login_error_header), resources.getString(R.string.ServerRequest_Msg_Failed))
                }
            }
        }
    }

    /**
     * Cloud route: refreshes the signed-in local user from the create-user endpoint, settles the
     * device id, rewrites Source prefixes, and updates the user's rows and settings. It then
     * starts a synchronization whose result picks the screen.
     */
    private inner class UpdateGuestUser : SHCThreading<Void, String, Int>() {
        /**
         * START_TABBED_ACTIVITY, INVALID_USER_DETAILS, ACCOUNT_BLOCKED and ERROR are 0 to 3; a
         * USER_DEVICE_NOT_VERIFIED (10) from synchronization is passed through and must not
         * collide with these.
         */
        var START_TABBED_ACTIVITY: Int = 0
            private set
        val INVALID_USER_DETAILS: Int = 1
        val ACCOUNT_BLOCKED: Int = 2
        val ERROR: Int = 3
        public override fun onPreExecute() {
            showProgressDialog(
                this@LogInScreenNew,
                this@LogInScreenNew.resources.getString(R.string.login_dialog_desc),
                false
            )
        }

        override fun doInBackground(vararg params: Void?): Int {
            // Offline, or when IS_CLOUD has been cleared in the meantime, the task ends as ERROR
            // without calling the server.
            if (haveInternet()) {
                try {
                    if (Constants.IS_CLOUD) {
                        //Call the API to get the updated details of the user
                        val newUserData = callExistingUserWebService()
                        val gson = Gson()
                        newUserDetails =
                            gson.fromJson(newUserData, PostCreateNewUserDetails::class.java)
                        // A null answer and a set max-failed-attempts flag both end as
                        // ACCOUNT_BLOCKED; a missing finalIdentifier is reported as invalid
                        // credentials.
                        if ((newUserDetails != null) &&
                            (!newUserDetails!!.getsendMaxFailedPasswordAttemptEmail())
                        ) {
                            if (newUserDetails!!.finalIdentifier == null) {
                                return INVALID_USER_DETAILS
                            }
                            val db: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
                            val deviceId = newUserDetails!!.deviceId
                            Constants.encryptedPassword = newUserDetails!!.encryptedPassword
                            Constants.EMAIL_ID = newUserDetails!!.email
                            val cursor = db.rawQuery(
                                "Select * from User Where UserId=" + Constants.USER_ID,
                                null
                            )
                            cursor.moveToFirst()
                            // The server's deviceId wins. Otherwise the stored DeviceId is reused,
                            // unless it is null, equals the literal compared below, or no row
                            // exists; in those cases a new id is requested with
                            // getDeviceIdForDevice.
                            if (deviceId == null) {
                                if ((cursor.count > 0) && (cursor.getString(
                                        cursor.getColumnIndex(
                                            "DeviceId"
                                        )
                                    ) != null)
                                ) {
                                    if (cursor.getString(
                                            cursor.getColumnIndex(
                                                "DeviceId"
                                            )
                                        ) == "******"
                                    ) {
                                        Constants.APP_DEVICE_ID = getDeviceIdForDevice(
                                            newUserDetails!!.finalIdentifier, "AN",
                                            synchronizationDataHelper!!.getLastReleaseVersion()
                                        )
                                    } else {
                                        Constants.APP_DEVICE_ID = cursor.getString(
                                            cursor.getColumnIndex("DeviceId")
                                        )
                                    }
                                } else {
                                    Constants.APP_DEVICE_ID = getDeviceIdForDevice(
                                        newUserDetails!!.finalIdentifier, "AN",
                                        synchronizationDataHelper!!.getLastReleaseVersion()
                                    )
                                }
                            } else {
                                Constants.APP_DEVICE_ID = deviceId!!
                            }

                            val tableNames = mutableListOf<String>(
                                "User",
                                "Settings",
                                "ASSettings",
                                "DeviceClassDurationSettings",
                                "Measurements",
                                "ScaleMeasurements",
                                "Medication",
                                "UserDevices",
                                "MeasurementMedicationRef",
                                "DeviceClientRelationship",
                                "ASMeasurementDetails",
                                "ASMeasurements",
                                "SleepMaster",
                                "WeightSettings"
                            )
                            // New source prefix: app type and version followed by the device id
                            // just settled.
                            val newData =
                                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
                            val existingUserData = db.query(
                                "User",
                                arrayOf("Source"),
                                "UserId=" + Constants.USER_ID,
                                null,
                                null,
                                null,
                                null
                            )
                            if ((existingUserData != null) && (existingUserData.count > 0)) {
                                existingUserData.moveToFirst()
                                val extractExistingData = existingUserData.getString(0)
                                // The old prefix is the first 11 characters of the user's stored
                                // Source; a shorter value throws, and the task ends as ERROR.
                                val existingData =
                                    extractExistingData.substring(0, 11)
                                //Replace the old source prefix with the current app type, version and device id
                                for (i in tableNames.indices) {
                                    // Listed tables get Source and UpdatedSource rewritten for
                                    // this user where either starts with the old prefix.
                                    // DeviceClientDetails is updated for all rows, SleepDetails
                                    // only in Source, and queued SynchronizationQueue records have
                                    // the prefix replaced inside their JSON text.
                                    db.execSQL(
                                        "Update " + tableNames.get(i) + " Set Source" +
                                                " = replace(Source, ?, ?), " +
                                                "UpdatedSource = replace(UpdatedSource, ?, ?) where " +
                                                "UserId = " + Constants.USER_ID + " And (Source like ? " +
                                                "OR UpdatedSource like ?)",
                                        arrayOf<Any>(
                                            existingData, newData, existingData, newData,
                                            existingData + "%%", existingData + "%%"
                                        )
                                    )
                                }
                                db.execSQL(
                                    "Update DeviceClientDetails Set Source" +
                                            " = replace(Source, ?, ?), " +
                                            "UpdatedSource = replace(UpdatedSource, ?, ?) where " +
                                            "(Source like ? " +
                                            "OR UpdatedSource like ?)",
                                    arrayOf<Any>(
                                        existingData, newData, existingData, newData,
                                        existingData + "%%", existingData + "%%"
                                    )
                                )

                                db.execSQL(
                                    "Update SleepDetails Set Source" +
                                            " = replace(Source, ?, ?) where " +
                                            "UserId = " + Constants.USER_ID + " And (Source like ?)",
                                    arrayOf<Any>(existingData, newData, existingData + "%%")
                                )

                                db.execSQL(
                                    "Update SynchronizationQueue Set RecordData" +
                                            " = replace(RecordData, ?, ?) where " +
                                            "UserId = " + Constants.USER_ID,
                                    arrayOf<Any>(existingData, newData)
                                )

                                existingUserData.close()
                            }

                            // With no User row for Constants.USER_ID, the rewrites above have
                            // already run but nothing else is updated, and the result is
                            // INVALID_USER_DETAILS.
                            if (cursor.count > 0) {
                                // The row builders read newUserDetails and
                                // Constants.APP_DEVICE_ID, so they come after both are set.
                                db.update(
                                    "User",
                                    getUpdateduserCV(),
                                    "UserId=" + Constants.USER_ID,
                                    null
                                )
                                db.update(
                                    "Settings",
                                    getUpdatedSystemSettingsCV(),
                                    "UserId=" + Constants.USER_ID,
                                    null
                                )
                                val deviceActivitySettings = newUserDetails!!.activitySensorSettings
                                //update the user activity settings details
                                settingsDataHelper.updateASSettingsForHC(
                                    getCurrentActivitySensorSettings(
                                        deviceActivitySettings
                                    )
                                )
                                db.update(
                                    "GlucoseSettings",
                                    getUpdatedGlucoseSettingsCV(),
                                    "UserId=" + Constants.USER_ID,
                                    null
                                )
                                settingsDataHelper.updateWeightSettingsForHC(
                                    getCurrentWeightSettings(
                                        weightSettings = newUserDetails!!.weightSettings
                                    )
                                )
                                // Device-class rows are matched on user and duration, so each
                                // server entry updates the stored rows with the same Duration; an
                                // entry with no stored match changes nothing.
                                if (newUserDetails!!.deviceClassDurationSetting.size != 0) {
                                    for (count in 0..<newUserDetails!!.deviceClassDurationSetting.size) {
                                        db.update(
                                            "DeviceClassDurationSettings",
                                            getUpdatedDevicesettingsCV(
                                                count
                                            ), "UserId=? and " +
                                                    "Duration=?",
                                            arrayOf<String?>(
                                                Constants.USER_ID.toString(),
                                                newUserDetails!!.deviceClassDurationSetting.get(
                                                    count
                                                ).duration
                                            )
                                        )
                                    }
                                }
                                val cursorUser = db.rawQuery(
                                    "Select * from User where " +
                                            "UserId=" + Constants.USER_ID, null
                                )
                                if (cursorUser != null && cursorUser.count > 0) {
                                    if (cursorUser.moveToFirst()) {
                                        val isLastActive = ContentValues()
                                        isLastActive.put("IsLastActive", true)
                                        db.update(
                                            "User",
                                            isLastActive,
                                            "UserId=" + Constants.USER_ID,
                                            null
                                        )

                                    }
                                }
                                cursorUser.close()
                                db.execSQL("Update User set IsLastActive=0 where " +
                                        "UserId <>" + Constants.USER_ID)

                                insertSyncRecordHistory()

                                insertUserSyncSettings()
                                DatabaseManager.getInstance().closeDatabase()
                                // IS_CLOUD is cleared before synchronization, so a later login
                                // click takes the credential route.
                                Constants.IS_CLOUD = false
                                Constants.IS_GUEST = false
                                //This is to display the message when the synchronization starts
                                publishProgress(getString(R.string.Progress_Synchronization))
                                // Synchronization runs on this background thread. Any result other
                                // than USER_DEVICE_NOT_VERIFIED counts as success and opens the
                                // dashboard.
                                ApplicationMgmt.closeTabbedActivity()
                                //Start the synchronization
                                return if (Synchronization(
                                        this@LogInScreenNew
                                    ).startSynchronization() != Synchronization.USER_DEVICE_NOT_VERIFIED
                                ) START_TABBED_ACTIVITY else Synchronization.USER_DEVICE_NOT_VERIFIED
                            } else {
                                //Invalid credentials
                                return INVALID_USER_DETAILS
                            }
                        } else {
                            //If the sendMaxFailedPasswordAttemptEmail of an user account is true, it means that the account is blocked.
                            return ACCOUNT_BLOCKED
                        }
                    }
                } catch (exception: Exception) {
                    log.error("performTask() - ", exception)
                    return ERROR
                }
            } else {
                //No internet connection
                return ERROR
            }
            // Reached only when IS_CLOUD was false at the check above.
            return ERROR
        }

        override fun onProgressUpdate(vararg values: String?) {
            super.onProgressUpdate(*values)
            progressDialog!!.setMessage(values[0])
        }

        public override fun onPostExecute(result: Int) {
            cancelProgressDialog()
            // USER_DEVICE_NOT_VERIFIED opens no screen and shows no error; it is only logged.
            if (result == START_TABBED_ACTIVITY) {
                // IS_LANGUAGE is raised only on this successful cloud path, just before the
                // dashboard opens.
                Constants.IS_LANGUAGE = true
                val intent: Intent = Intent(this@LogInScreenNew, TabbedActivity::class.java)
                TabbedActivity.isFromOtherActivity = true
                startActivity(intent)
                finish()
            } else if (result == INVALID_USER_DETAILS) {
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.Validations_InvalidCredentials)
                    )
                }
            } else if (result == ACCOUNT_BLOCKED) {
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.Account_Blocked)
                    )
                }
            } else if (result == ERROR) {
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.ServerRequest_Msg_Failed)
                    )
                }
            } else if (result == Synchronization.USER_DEVICE_NOT_VERIFIED) {
                log.debug(
                    TAG + " : UpdateGuestUser:USER_DEVICE_NOT_VERIFIED - result: " + result
                )
            }
        }
    }

    private inner class ForgotPasswordTask : SHCThreading<Void, Void, String>() {
        public override fun onPreExecute() {
            showProgressDialog(
                this@LogInScreenNew,
                this@LogInScreenNew.resources.getString(R.string.login_dialog_desc),
                false
            )

        }

        /**
         * Sends the trimmed address read from the field when the task runs; orEmpty turns a null
         * answer into an empty string.
         */
        override fun doInBackground(vararg params: Void?): String {
            var result = ""
            try {
                result = ApiHelper.makeAPiCall(
                    getRequestData(
                        etLogInEmail!!.getText()
                            .toString().trim { it <= ' ' }),
                    ApiHelper.ApiUrl.FORGOT_PASSWORD,
                    this@LogInScreenNew
                ).orEmpty()
            } catch (e: Exception) {
                // On failure the result stays an empty string, which Gson parses to null, and
                // onPostExecute then reports the request as failed.
                log.error(TAG + "Error executing forgotpassword Api" + e)

            }

            Log.d(TAG, "ForgotPassword Response : " + result)

            return result
        }

        override fun onPostExecute(result: String) {
            cancelProgressDialog()
            // A true data flag means the mail was sent; otherwise the answer's message key is matched
            // against the known error codes and any other key is also reported as sent.
            val model: ForgotPasswordModel? = Gson().fromJson(result, ForgotPasswordModel::class.java)
            val msg: String = if (model == null) {
                getString(R.string.ServerRequest_Msg_Failed)
            } else if (model.data!!) {
                getString(R.string.ForgotPassword_MailSent)
            } else {
                when (model.messageKey) {
                    "UserDoesNotExist" -> getString(R.string.Validations_EmailValidationMessage)
                    "ErrorInMailSending" -> getString(R.string.ForgotPassword_MailSendingFailed)
                    else -> getString(R.string.ForgotPassword_MailSent)
                }
            }
            // The outcome appears in an information dialog headed with the app name, unless the
            // screen is already closing.
            if (!isFinishing) {
                showError(
                    resources.getString(R.string.app_name),
                    msg
                )
            }

        }
    }
}
