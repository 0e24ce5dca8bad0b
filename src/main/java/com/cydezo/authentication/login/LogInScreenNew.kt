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

class LogInScreenNew : BaseActivity(), View.OnClickListener {

    private lateinit var settingsDataHelper: SettingsDataHelper
    private lateinit var btnNameInfoNext: SHCButton
    private lateinit var etLogInEmail: SHCEditText
    private lateinit var etLogInPassword: SHCEditText
    private lateinit var lblForgotYourPassword: TextView

    private lateinit var tvEmailValidation: SHCTextView
    private lateinit var tvPassValidation: SHCTextView

    private var validateUser: GetValidateUserDetails? = null
    private var newUserDetails: PostCreateNewUserDetails? = null

    private var fromWhere: String? = null
    private lateinit var userDataHelper: UserDataHelper

    private lateinit var synchronizationDataHelper: SynchronizationDataHelper
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var synchronizationPreferences: SHCSecurePreferences

    private var isGDPRAcceptedByUser = 0

    private lateinit var gdprDialog: GDPRDialog

    private lateinit var utilities: Utilities

    private var progressDialog: SHCProgressDialog? = null
    private var webResponse: String? = null
    private var flag = true
    private var gdprRequestCode = -1

    lateinit var toolbar: Toolbar

    /**
     * Shared watcher for both fields. It calls checkMailPassword() from both onTextChanged and
     * afterTextChanged, so each keystroke re-evaluates the button state twice; the result is the
     * same either way.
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
     * Order matters: init() must run before checkEditText() and setTextWatcher(), which touch the
     * lateinit fields it assigns, and the button starts disabled until checkMailPassword() sees a
     * valid email and a non-empty password.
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


    private val log = LoggerFactory.getLogger(LogInScreenNew::class.java)
    
    private fun init() {
        fromWhere = intent.getStringExtra("From")
        etLogInEmail = findViewById(R.id.ed_login_emailadd)
        etLogInPassword = findViewById(R.id.ed_login_password)

        // Only when started with "From" equal to "ClientHandleActivity" (case-insensitive) is the
        // email field prefilled from "EmailAfterRegistration"; a null extra leaves the field
        // empty.
        if (fromWhere != null && fromWhere.equals("ClientHandleActivity", true))
        {
            etLogInEmail.setText(intent.getStringExtra("EmailAfterRegistration"))
            etLogInEmail.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
        }

        lblForgotYourPassword = findViewById(R.id.lblForgotYourPassword)

        tvEmailValidation = findViewById(R.id.tvEmailValidation)
        tvPassValidation = findViewById(R.id.tvPassValidation)


        val lbl =
            resources.getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_ForgotPassword)
        // Wraps the label in <u>...</u> so Html.fromHtml renders it underlined, marking it as a
        // link-style action.
        val labelForgotPassword = "\u003Cu\u003E$lbl\u003C/u\u003E"
        lblForgotYourPassword.text =
            Html.fromHtml(labelForgotPassword, 0)

        lblForgotYourPassword.setOnClickListener(this)

        btnNameInfoNext = findViewById(R.id.btn_info_next)
        btnNameInfoNext.setOnClickListener(this)
        userDataHelper = UserDataHelper()
        settingsDataHelper = SettingsDataHelper(this)
        sharedPreferences =
            getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE)
        synchronizationDataHelper = SynchronizationDataHelper(this)

        // Opens the "Synchronization" secure preferences store with a fixed key string; any other
        // code reading this store must use the same name and key.
        synchronizationPreferences = SHCSecurePreferences(
            this, "Synchronization", "WmTfYa?anLG", true
        )

        utilities = Utilities()

        gdprDialog = GDPRDialog()

    }

    /**
     * Adds a second pair of watchers, separate from textWatcher, that drive only the inline
     * validation styling; the button state stays with checkMailPassword().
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
     * Shows the orange validation label and bordered background while the typed email fails
     * verifyEmailPattern, and restores the normal background once it matches. Any exception is
     * logged and not rethrown.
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
     * An empty password turns the hint label orange and adds a border; any non-empty text counts
     * as acceptable here, with no length or content rule.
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
                        com.dalnenor.bleapi.R.color.edit_text_Gray,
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
     * The login button only proceeds when validation() passes and a connection is available.
     * IS_CLOUD picks performTask(); otherwise the user is marked as not a guest and
     * CheckSyncVersion runs.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.btn_info_next) {
            try {
                if (validation()) {
                    if (haveInternet()) {
                        if (Constants.IS_CLOUD)
                            performTask()
                        else {
                            Constants.IS_GUEST = false
                            log.error("Login Start")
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
            // Forgot-password needs a non-empty email that matches the pattern; otherwise the
            // field is marked invalid and no request is sent.
            if (etLogInEmail.getText().length <= 0 || !utilities.verifyEmailPattern(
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
                // Exceptions from starting ForgotPasswordTask are logged only; the user sees no
                // message.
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

    private var userEmail: String = ""
    private var userPassword: String = ""

    /**
     * Builds one combined message for all failures and shows it in a single dialog. For example,
     * empty email plus empty password gives the required-field text followed by the email and
     * password labels on separate lines. Returns false whenever any check failed.
     */
    private fun validation(): Boolean {
        var requiredFlag = false
        // The email is trimmed of leading and trailing control characters and spaces; the password
        // is kept exactly as typed, so a password of spaces counts as non-empty.
        userEmail = etLogInEmail.getText().toString().trim { it <= ' ' }
        userPassword = etLogInPassword.getText().toString()
        val requiredFieldMessage =
            getString(com.dalnenor.bleapi.R.string.Validations_RequireFieldMessage)
        var message = ""

        if (userEmail.length == 0) {

            // trimIndent() leaves the required-field text, a newline, then the email label.
            message = requiredFieldMessage + """
                
                ${getString(com.dalnenor.bleapi.R.string.lbl_hint_email)}
                """.trimIndent()
            requiredFlag = true
        }

        if (userPassword.length == 0) {

            // If the email was also missing, only the password label is appended so the
            // required-field text appears once.
            message =
                if (requiredFlag) message + "\n" + getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_Password)
                else requiredFieldMessage + "\n" + getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_Password)
            requiredFlag = true
        }

        // validations for email
        if (userEmail.length != 0) {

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
        // An empty email is treated as invalid without calling verifyEmailPattern.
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
        // Background and enabled state are set together so the pale orange drawable always matches
        // a disabled button.
        btnNameInfoNext?.background = ResourcesCompat.getDrawable(
            resources,
            if (isEnable) R.drawable.round_corner_bg_button_orange else R.drawable.round_corner_bg_button_lightorange,
            null
        )
        btnNameInfoNext?.isEnabled = isEnable
    }

    companion object {
        private const val TAG = "LogInScreenNew"
        private  const val INTERNET_NOT_WORKING = 0
        private const val USER_EXISTS = 1
        private const val ANOTHER_USER_EXISTS = 2
        private const val ERROR = 3
        private const val ERROR_IN_MAIL_SENDING = "ErrorInMailSending"

        private const val USER_DOES_NOT_EXIST = "UserDoesNotExist"
        private lateinit var userCusrsorEU: Cursor
        private var START_DATA_PRIVACY_SCREEN_ESUSER = 104
        const val IS_FRESH_LOGIN = "IsFreshLogin"

    }
}
