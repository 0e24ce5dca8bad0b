/*
 * Runs the sign-up form where the user enters an e-mail address twice, a password twice, and ticks
 * the newsletter consent box, then moves on to the profile screen. Each field carries two text
 * listeners: one set gives per-field colour feedback, and one shared watcher re-runs
 * checkMailPassword to enable or disable the Next button. A tap on Next runs validation() again,
 * which shows dialogs for errors, then checks connectivity before starting ProfileUpdateScreen
 * with the collected values as extras. onCreate must run init before anything that dereferences
 * the views, and setLoginLayout must build ss and moduloIndex before the checkbox listener can
 * fire.
 */
package com.cydezo.authentication.registration

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.core.util.Constants
import com.cydezo.appLaunch.WelcomeScreenNew
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCCheckBox
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.user.ProfileUpdateScreen
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements View.OnClickListener itself, so the Next button's clicks arrive in onClick below; it
 * also overrides haveInternet and showError from BaseActivity.
 */
class RegistrationScreen : BaseActivity(), View.OnClickListener {
    private val log: Logger = LoggerFactory.getLogger(RegistrationScreen::class.java)

    /**
     * Assigned in showError each time a dialog is built; the OK lambda reads it after assignment,
     * so it always dismisses the most recently shown dialog.
     */
    private lateinit var alertDialog: AlertDialog

    /**
     * The next three fields are filled only by validation() and then read by validateEmail,
     * validatePassword and startProfileInfoScreen, so they are stale until Next has been tapped.
     */
    private var userEmail = ""
    private var userPassword = ""
    private var userConfirmEmail = ""
    /**
     * Read from the "SIGNUP_CLOUD" extra and passed unchanged to ProfileUpdateScreen; stays null
     * when the activity starts without extras.
     */
    private var registrationType: String? = null

    private var btnEmailInfoNext: SHCButton? = null
    lateinit var toolbar: Toolbar
    private var etEmail: SHCEditText? = null
    private var etConfirmEmailAdd: SHCEditText? = null
    private var etPassword: SHCEditText? = null
    private var etConfirmPassword: SHCEditText? = null
    private var emailIntent: Intent? = null

    private var tvEmailAddress: SHCTextView? = null
    private var tvConfirmEmailAddress: SHCTextView? = null
    private var tvPassword: SHCTextView? = null
    private var tvConfirmPassword: SHCTextView? = null
    private var tvEmailInfo: SHCTextView? = null
    private var tvConfirmEmailInfo: SHCTextView? = null
    private var tvPasswordInfo: SHCTextView? = null
    private var tvConfirmPasswordInfo: SHCTextView? = null

    private var isdatprivacypolicy:Boolean = false

    private var utilities: Utilities? = null
    private var chkDataPrivacy: SHCCheckBox? = null
    private var txtNewsLetters: SHCTextView? = null

    // Newsletters
    private var ss: SpannableString? = null
    /**
     * Holds the character positions of every '%' found in the intermediate newsletter string; only
     * the first two are used as the bounds of the link span.
     */
    private lateinit var moduloIndex: MutableList<Int>

    /**
     * Replaced by the "From" extra whenever the intent has extras, so it becomes null if extras
     * exist without that key; onBackPressed compares it with "ManageAccount".
     */
    private var fromWhere: String? = RegistrationScreen::class.java.name

    companion object {
        private val TAG: String = "RegistrationScreen"
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
        /**
         * Represents an index that is out of the bounds of a string.
         *
         */
        const val INDEX_NOT_FOUND = -1
        /**
         * Returns the text between the first occurrence of open and the next occurrence of close
         * after it, or null if any argument is null or either marker is missing. Example: ("Read
         * %Policy% now", "%", "%") gives start 5, the search for close begins at 6 and finds 12,
         * so the result is "Policy".
         */
        fun substringBetween(str: String?, open: String?, close: String?): String? {
            if (str == null || open == null || close == null) {
                return null
            }
            val start = str.indexOf(open)
            if (start != INDEX_NOT_FOUND) {
                val end = str.indexOf(close, start + open.length)
                if (end != INDEX_NOT_FOUND) {
                    return str.substring(start + open.length, end)
                }
            }
            return null
        }

        /**
         * Replaces up to max occurrences of searchString from left to right; a negative max
         * replaces all of them, and 0 returns text unchanged. Empty text or searchString, a null
         * replacement, or no match at all also returns the input as it is. Example: ("a%x%b",
         * "%x%", "%y%", -1) gives "a%y%b".
         */
        fun replace(
            text: String,
            searchString: String,
            replacement: String?,
            max: Int
        ): String {
            var text = text
            var max = max
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(searchString) || replacement == null || max == 0) {
                return text
            }
            var start = 0
            var end = text.indexOf(searchString, start)
            if (end == INDEX_NOT_FOUND) {
                return text
            }
            val replLength = searchString.length
            var increase = replacement.length - replLength
            increase = if (increase < 0) 0 else increase
            // Only sizes the StringBuilder's initial capacity: the growth per match is multiplied
            // by 16 when max is negative, otherwise by max capped at 64; it never changes the
            // returned text.
            increase *= if (max < 0) 16 else if (max > 64) 64 else max
            val buf = StringBuilder(text.length + increase)
            while (end != INDEX_NOT_FOUND) {
                buf.append(text.substring(start, end)).append(replacement)
                start = end + replLength
                // With a negative max this count only moves further from zero, so the loop ends
                // only when indexOf finds no further match.
                --max
                if (max == 0) {
                    break
                }
                end = text.indexOf(searchString, start)
            }
            buf.append(text.substring(start))
            text = buf.toString()
            return text
        }
    }

    /**
     * The call order matters. checkEditText registers the enablement watcher before
     * checkForDetails pre-fills the e-mail, so that fill re-evaluates the button.
     * setButtonEnableDisable(false) then forces the disabled state regardless. setTextWatcher
     * comes last, so a pre-filled address gets no per-field colouring until the user edits it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_email_info_screen_new)
        displayToolbar()
        val bundle = intent.extras
        if (bundle != null) {
            fromWhere = bundle.getString("From")
            registrationType = bundle.getString("SIGNUP_CLOUD")
        }
        emailIntent = intent
        init()
        checkEditText()
        checkForDetails()
        setLoginLayout()
        chkNewsLetters()
        setButtonEnableDisable(false)
        setTextWatcher()
    }

    /**
     * Binds every view used later; the other methods use !! on these fields, so any layout change
     * that removes one of these ids crashes them.
     */
    private fun init() {
        etEmail = findViewById(R.id.ed_emailadd)
        etConfirmEmailAdd = findViewById(R.id.edConfirmEmailAdd)
        etPassword = findViewById(R.id.ed_password)
        etConfirmPassword = findViewById(R.id.ed_confirmpwd)

        tvEmailAddress = findViewById(R.id.tvEmailAddress)
        tvConfirmEmailAddress = findViewById(R.id.tvConfirmEmailAddress)
        tvPassword = findViewById(R.id.tvEmailPassword)
        tvConfirmPassword = findViewById(R.id.tvEmailConfirmPassword)

        tvEmailInfo = findViewById(R.id.tvEmailInfo)
        tvConfirmEmailInfo = findViewById(R.id.tvConfirmEmailInfo)
        tvPasswordInfo = findViewById(R.id.tvPasswordInfo)
        tvConfirmPasswordInfo = findViewById(R.id.tvConfirmPasswordInfo)

        btnEmailInfoNext = findViewById(R.id.btn_email_info_next)
        // Routes clicks to this activity's onClick, which acts only on this button's id.
        btnEmailInfoNext!!.setOnClickListener(this)

        chkDataPrivacy = findViewById(R.id.chkDataPrivacy)
        txtNewsLetters = findViewById(R.id.txtNewsLetters)
        // The guest's e-mail step (EmailInfoScreenNew) shares this layout: its newsletter box, Next and Back stay off this form.
        for (id in intArrayOf(R.id.chkNewsLetters, R.id.btn_name_info_next, R.id.btn_name_info_prev)) findViewById<View>(id).visibility = View.GONE

        utilities = Utilities()
    }

    /**
     * These listeners only recolour fields and show or hide hints; button enablement comes from
     * the separate textWatcher added in checkEditText. Editing the e-mail also re-runs the
     * confirm-email check because that match depends on both fields.
     */
    fun setTextWatcher() {
        etEmail!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                emailWatcherEmail()
                confirmEmailWatcherEmail()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        etConfirmEmailAdd!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                confirmEmailWatcherEmail()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        etPassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            // The confirm-password hint is refreshed here too, since editing the first password
            // can make or break the match with an unchanged confirmation.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                passwordWatcherValidation()
                confirmPasswordWatcherValidation()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        etConfirmPassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                confirmPasswordWatcherValidation()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
    }

    /**
     * Compares the password field with the confirmation field exactly and case-sensitively. A
     * mismatch shows the hint and turns the confirmation orange with a bordered background; a
     * match hides the hint and restores black text.
     */
    private fun confirmPasswordWatcherValidation() {
        try {
            val confirmPassword = etPassword!!.text.toString()
            if (confirmPassword != etConfirmPassword!!.text.toString()) {
                tvConfirmPasswordInfo!!.visibility = View.VISIBLE
                tvConfirmPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etConfirmPassword!!.background = ResourcesCompat.getDrawable(resources, R.drawable.border_round_corner_bg_edit_text, null)
                etConfirmPassword!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
            } else {
                tvConfirmPasswordInfo!!.visibility = View.GONE
                etConfirmPassword!!.background = ResourcesCompat.getDrawable(resources, R.drawable.round_corner_bg_edit_text, null)
                etConfirmPassword!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
            }
        } catch (e: Exception) {
            log.error("$TAG confirmPasswordWatcherValidation ", e)
        }
    }

    private fun passwordWatcherValidation() {
        try {
            val enterPassword = etPassword!!.text.toString().lowercase()
            val email = etEmail!!.text.toString().lowercase()
            if (enterPassword.contains(email.split("@")[0])) {
                etPassword!!.background = ResourcesCompat.getDrawable(resources, R.drawable.border_round_corner_bg_edit_text, null)
                etPassword!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvPasswordInfo!!.visibility = View.VISIBLE
                tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvPasswordInfo!!.text = resources.getString(com.dalnenor.bleapi.R.string.Validations_PasswordContainsUsername)

            } else if (!utilities!!.isPasswordPatternValid(etPassword!!.text.toString())) {
                tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etPassword!!.background = ResourcesCompat.getDrawable(resources, R.drawable.border_round_corner_bg_edit_text, null)
                etPassword!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvPasswordInfo!!.visibility = View.VISIBLE
                tvPasswordInfo!!.text = resources.getString(com.dalnenor.bleapi.R.string.changePassword_info_passwordValidation)
            } else {
                tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.edit_text_Gray, null))
                etPassword!!.background = ResourcesCompat.getDrawable(resources, R.drawable.round_corner_bg_edit_text, null)
                tvPasswordInfo!!.visibility = View.GONE
                etPassword!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
            }
        } catch (e: Exception) {
            log.error("$TAG passwordWatcherValidation ", e)
        }
    }

    /**
     * Uses Utilities.verifyEmailPattern to choose between hiding the hint with normal styling and
     * showing it with orange text and a bordered background.
     */
    private fun emailWatcherEmail() {
        try {
            val enterEmail = etEmail!!.text.toString()
            if (utilities!!.verifyEmailPattern(enterEmail)) {
                tvEmailInfo!!.visibility = View.GONE
                etEmail!!.background = ResourcesCompat.getDrawable(resources, R.drawable.round_corner_bg_edit_text, null)
                etEmail!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
            } else {
                tvEmailInfo!!.visibility = View.VISIBLE
                tvEmailInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etEmail!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etEmail!!.background = ResourcesCompat.getDrawable(resources, R.drawable.border_round_corner_bg_edit_text, null)
            }
        } catch (e: Exception) {
            log.error("$TAG emailWatcherEmail() ", e)
        }
    }

    private fun confirmEmailWatcherEmail() {
        try {
            val confirmEmail = etEmail!!.text.toString().lowercase()
            val enterConfirmEmail = etConfirmEmailAdd!!.text.toString().lowercase()
            if (confirmEmail.equals(enterConfirmEmail, ignoreCase = true)) {
                tvConfirmEmailInfo!!.visibility = View.GONE
                etConfirmEmailAdd!!.background = ResourcesCompat.getDrawable(resources, R.drawable.round_corner_bg_edit_text, null)
                etConfirmEmailAdd!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.black, null))
            } else {
                tvConfirmEmailInfo!!.visibility = View.VISIBLE
                tvConfirmEmailInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etConfirmEmailAdd!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etConfirmEmailAdd!!.background = ResourcesCompat.getDrawable(resources, R.drawable.border_round_corner_bg_edit_text, null)
            }
        } catch (e: Exception) {
            log.error("$TAG confirmEmailWatcherEmail() ", e)
        }
    }

    /**
     * display Toolbar
     */
    private fun displayToolbar() {
        // The toolbar back arrow calls finish() directly, so it skips the WelcomeScreenNew
        // redirect in onBackPressed but still runs the overridden finish().
        toolbar = findViewById(R.id.toolbar)
        ToolbarManagement(this).showToolbar(this@RegistrationScreen, toolbar, true, true, true,
            resources.getString(com.dalnenor.bleapi.R.string.lbl_Registration), false, false, object : ToolBarClickCallBack {
                override fun clickInfoButton() {

                }

                override fun clickSaveButton() {

                }

                override fun clickBackButton() {
                    finish()
                }
            })
    }

    /**
     * Pre-fills the e-mail from a non-empty "EmailID" extra and restores the checkbox from
     * "isSubscribedForNewsLetters". This runs before chkNewsLetters registers its listener, so
     * setting isChecked here neither recolours the link nor re-evaluates the button.
     */
    private fun checkForDetails() {
        if (emailIntent != null) {
            if (emailIntent!!.getStringExtra("EmailID") != null) {
                if (emailIntent!!.getStringExtra("EmailID")!!.isNotEmpty()) {
                    etEmail!!.setText(emailIntent!!.getStringExtra("EmailID"))
                }
            }
            chkDataPrivacy!!.isChecked = emailIntent!!.getBooleanExtra("isSubscribedForNewsLetters", false)
        }
    }

    /**
     * Every toggle re-evaluates the Next button, because the box is one of its conditions. It also
     * recolours the whole label and the link span (white when checked, orange when not) using the
     * same bounds as setLoginLayout, which must have run first.
     */
    private fun chkNewsLetters() {
        chkDataPrivacy!!.setOnCheckedChangeListener { _, checked ->
            chkDataPrivacy!!.isChecked = checked
            checkMailPassword()
            if (checked) {
                txtNewsLetters!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.white, null))
                val foregroundColorSpan = ForegroundColorSpan(resources.getColor(com.dalnenor.bleapi.R.color.white, null))
                ss!!.setSpan(foregroundColorSpan, moduloIndex[0], moduloIndex[1] - 1, 0)
            } else {
                txtNewsLetters!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                val foregroundColorSpan = ForegroundColorSpan(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                ss!!.setSpan(foregroundColorSpan, moduloIndex[0], moduloIndex[1] - 1, 0)
            }
            // Setting the text again is needed for the newly added span to show, since ss is the
            // object that is modified.
            txtNewsLetters!!.setText(ss, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Field validation runs before the network check, so the user sees any form errors even when
     * offline.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_email_info_next -> if (validation()) {
                if (haveInternet()) {
                    startProfileInfoScreen()
                } else {
                    showError(resources.getString(com.dalnenor.bleapi.R.string.Warning_NoInternet))
                }
            }
        }
    }

    /**
     * Reports false when there is no active network, as well as when the active network is not
     * connected.
     */
    override fun haveInternet(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Each call builds a new dialog and overwrites alertDialog, so the OK button of an earlier
     * dialog dismisses whichever dialog was created last.
     */
    override fun showError(msg: String) {
        val mAlert = AlertDialog.Builder(this@RegistrationScreen, R.style.AlertDialogTheme)
        mAlert.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
        mAlert.setMessage(msg)
        mAlert.setNeutralButton("OK") { _, _ -> alertDialog.dismiss() }
        alertDialog = mAlert.create()
        alertDialog.show()
    }

    /**
     * First collects every empty field into one dialog; only when all four are filled does it
     * check the e-mail format and match, then the password rules. The e-mail is trimmed of leading
     * and trailing characters up to the space character, but the password is not trimmed.
     */
    private fun validation(): Boolean {
        userEmail = etEmail!!.text.toString().trim { it <= ' ' }
        userPassword = etPassword!!.text.toString()
        val confirmPassWord = etConfirmPassword!!.text.toString()
        userConfirmEmail = etConfirmEmailAdd!!.text.toString()
        var isValid = true
        var message = getString(com.dalnenor.bleapi.R.string.Validations_RequireFieldMessage)
        if (userEmail.isEmpty()) {
            isValid = false
            // After trimIndent each block adds a newline plus a label. For example, an empty
            // e-mail and an empty confirm password give the required-field text followed by the
            // e-mail label and the confirm-password label, each on its own line, in the order
            // these checks run.
            message += """
                
                ${getString(com.dalnenor.bleapi.R.string.lbl_email_address)}
                """.trimIndent()
        }
        if (userPassword.isEmpty()) {
            isValid = false
            message += """
                
                ${getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_Password)}
                """.trimIndent()
        }
        if (confirmPassWord.isEmpty()) {
            isValid = false
            message += """
                
                ${getString(com.dalnenor.bleapi.R.string.lbl_confirm_password)}
                """.trimIndent()
        }
        if (userConfirmEmail.isEmpty()) {
            isValid = false
            message += """
                
                ${getString(com.dalnenor.bleapi.R.string.lbl_confirmEmail_address)}
                """.trimIndent()
        }
        if (!isValid) {
            showError(message)
            return false
        } else {
            // The e-mail is checked before the password, so only one group of errors is shown per
            // tap.
            if (!validateEmail()) {
                return false
            }
            if (!validatePassword()) {
                return false
            }
        }
        return true
    }

    /**
     * The same watcher instance is shared by all four fields, so any edit re-evaluates the whole
     * form.
     */
    private fun checkEditText() {
        etEmail!!.addTextChangedListener(textWatcher)
        etConfirmEmailAdd!!.addTextChangedListener(textWatcher)
        etPassword!!.addTextChangedListener(textWatcher)
        etConfirmPassword!!.addTextChangedListener(textWatcher)
    }

    /**
     * Enables Next only when all six conditions hold: both e-mails are non-empty and valid and
     * equal after lowercasing, both passwords are non-empty and match the pattern and are exactly
     * equal, the checkbox is ticked, and the password does not contain the e-mail's local part.
     * Example: with matching valid values but the box unticked, the button stays disabled.
     */
    private fun checkMailPassword() {
        val enterEmail = etEmail!!.text.toString().lowercase()
        val isEmailVerified = !TextUtils.isEmpty(enterEmail) && utilities!!.verifyEmailPattern(enterEmail)
        val enterConfirmEmail = etConfirmEmailAdd!!.text.toString().lowercase()
        val isConfirmEmailVerified = !TextUtils.isEmpty(enterConfirmEmail) && utilities!!.verifyEmailPattern(enterConfirmEmail) && enterEmail == enterConfirmEmail
        val enterPassword = etPassword!!.text.toString()
        val isEmailPasswordValid = !TextUtils.isEmpty(enterPassword) && utilities!!.isPasswordPatternValid(enterPassword)
        val confirmPassword = etConfirmPassword!!.text.toString()
        val isConfirmPasswordValid = !TextUtils.isEmpty(confirmPassword) && utilities!!.isPasswordPatternValid(confirmPassword) && enterPassword == confirmPassword
        val isDataPrivacyEnable = chkDataPrivacy!!.isChecked
        // An empty e-mail yields "" as its local part, so this is true for every password until an
        // address is typed.
        val isPasswordContainsUsername = enterPassword.lowercase().contains(enterEmail.split("@")[0])

        if (isEmailVerified && isConfirmEmailVerified && isEmailPasswordValid && isConfirmPasswordValid && isDataPrivacyEnable && !isPasswordContainsUsername) {
            setButtonEnableDisable(true)
        } else {
            setButtonEnableDisable(false)
        }
    }

    // Watch EditText values
    var textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, after: Int, count: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            checkMailPassword()
        }

        override fun afterTextChanged(s: Editable) {
            checkMailPassword()
        }
    }


    /**
     * Besides the enabled state and the background (orange or light orange), this also resets the
     * label to Btn_Next on every call.
     */
    private fun setButtonEnableDisable(isEnable: Boolean) {
        val drawable: Int
        val isEnableButton: Boolean
        if (isEnable) {
            drawable = R.drawable.round_corner_bg_button_orange
            isEnableButton = true
        } else {
            drawable = R.drawable.round_corner_bg_button_lightorange
            isEnableButton = false
        }
        btnEmailInfoNext!!.background = ResourcesCompat.getDrawable(resources, drawable, null)
        btnEmailInfoNext!!.text = resources.getString(com.dalnenor.bleapi.R.string.Btn_Next)
        btnEmailInfoNext!!.isEnabled = isEnableButton
    }

    /**
     * A valid format hides the e-mail hint and defers the result to the confirm-email comparison.
     * An invalid format or any exception returns false, and no dialog is shown.
     */
    private fun validateEmail(): Boolean {
        return try {
            if (utilities!!.verifyEmailPattern(userEmail)) {
                tvEmailInfo!!.visibility = View.GONE
                validateConfirmEmail()
            } else {
                tvEmailInfo!!.visibility = View.VISIBLE
                tvEmailInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Compares the trimmed e-mail with the untrimmed confirmation in lowercase, so trailing spaces
     * typed only in the confirmation make them differ.
     */
    private fun validateConfirmEmail(): Boolean {
        if (userEmail.lowercase() != userConfirmEmail.lowercase()) {
            tvConfirmEmailInfo!!.visibility = View.VISIBLE
            tvConfirmEmailInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
            return false
        }
        tvConfirmEmailInfo!!.visibility = View.GONE
        return true
    }

    /**
     * Checks run in this order: whitespace, length, pattern, confirmation match. Only the
     * whitespace rule shows a dialog; the others only recolour or reveal the hint texts. The
     * "contains username" rule is not checked again here; it is enforced only through the disabled
     * button.
     */
    private fun validatePassword(): Boolean {
        val strings = userEmail.split("@".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()[0]
        if (userPassword.contains(" ")) {
            showError(getString(com.dalnenor.bleapi.R.string.Validations_PasswordContainsWhiteSpace))
            return false
        }
        // The length bounds are inclusive: 12 and 80 characters pass, while 11 turns the hint
        // orange and returns false.
        if (userPassword.length >= 12 && userPassword.length <= 80) {
            if (!utilities!!.isPasswordPatternValid(etPassword!!.text.toString())) {
                tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                return false
            }

            if (userPassword != etConfirmPassword!!.text.toString()) {
                tvConfirmPasswordInfo!!.visibility = View.VISIBLE
                tvConfirmPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                return false
            }
            tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.edit_text_Gray, null))
            tvConfirmPasswordInfo!!.visibility = View.GONE
            tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.edit_text_Gray, null))
            tvConfirmPasswordInfo!!.visibility = View.GONE

        } else {
            tvPasswordInfo!!.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
            return false
        }
        return true
    }

    /**
     * Reloads the four field labels from resources on every resume, so they follow the current
     * string resources after returning to this screen.
     */
    override fun onResume() {
        super.onResume()
        if (tvEmailAddress != null) {
            tvEmailAddress!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_email_address)
        }
        if (tvConfirmEmailAddress != null) {
            tvConfirmEmailAddress!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_confirmEmail_address)
        }
        if (tvPassword != null) {
            tvPassword!!.text = resources.getString(com.dalnenor.bleapi.R.string.CredentialInfo_Lbl_Password)
        }
        if (tvConfirmPassword != null) {
            tvConfirmPassword!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_confirm_password)
        }
    }

    /**
     * Start Profile Info Screen to register user to the application
     * Details sent : userEmail, userPassword
     */
    private fun startProfileInfoScreen() {
        // This activity is not finished, so going back from the profile screen returns here with
        // the fields still filled.
        val emailInfoRegIntent = Intent(this@RegistrationScreen, ProfileUpdateScreen::class.java)
        emailInfoRegIntent.putExtra("EmailID", userEmail)
        emailInfoRegIntent.putExtra("Password", userPassword)
        emailInfoRegIntent.putExtra("isSubscribedForNewsLetters", chkDataPrivacy!!.isChecked)
        emailInfoRegIntent.putExtra("From", "RegistrationScreen")
        emailInfoRegIntent.putExtra("SIGNUP_CLOUD", registrationType)
        startActivity(emailInfoRegIntent)
    }

    /**
     * The source string must contain a pair of '%' marks around the link text. The first replace
     * swaps that text for newsletters_lbl_link while keeping the marks, and the second drops the
     * marks. The positions of '%' are taken from the string that still has its marks, and the span
     * ends at the second position minus one. Example: "Read %Policy% now" has '%' at 5 and 12 and
     * becomes "Read Policy now", so the span [5, 11) covers exactly "Policy".
     */
    private fun setLoginLayout() {
        val mSignup = resources.getString(com.dalnenor.bleapi.R.string.cb_newsletters_Info)
        moduloIndex = ArrayList()
        val strSignup1 = substringBetween(mSignup, "%", "%")
        val newsletters = resources.getString(com.dalnenor.bleapi.R.string.newsletters_lbl_link)
        val strSignup2 = replace(mSignup, "%$strSignup1%", "%$newsletters%", -1)
        val strSignup3 = substringBetween(strSignup2, "%", "%")
        val strSignup4 = replace(strSignup2, "%$strSignup3%", strSignup3, -1)
        var index = -1
        while (true) {
            index = strSignup2.indexOf("%", index + 1)
            if (index == -1) {
                break
            }
            moduloIndex.add(index)
            // Together with the +1 in the search above, the next search begins two characters
            // after each '%' found, so a '%' directly after another one is not recorded.
            index++
        }
        ss = SpannableString(strSignup4)

        //Newsletters
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            // Tries Chrome first by setting its package; if that start throws, for example because
            // Chrome is not installed, it retries with a plain ACTION_VIEW intent so the system
            // picks a handler, and only logs if that also fails.
            override fun onClick(view: View) {
                isdatprivacypolicy = true
                val url: String
                url = Utility.getFormattedImprintUrl()
                var i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    i.setPackage(CHROME_PACKAGE_NAME)
                    startActivity(i)
                } catch (ex: Exception) {
                    try {
                        i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(i)
                    } catch (ame: Exception) {
                        log.error("$TAG Data Protaction: Browser not found: ", ame)
                    }
                }
            }
        }
        // Fewer than two '%' in the resource string would make this index access throw, so the
        // resource must keep both marks.
        ss!!.setSpan(clickableSpan, moduloIndex[0], moduloIndex[1] - 1, 0)
        val foregroundColorSpan =
            ForegroundColorSpan(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
        ss!!.setSpan(foregroundColorSpan, moduloIndex[0], moduloIndex[1] - 1, 0)
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        txtNewsLetters!!.movementMethod = LinkMovementMethod.getInstance()
        txtNewsLetters!!.setText(ss, TextView.BufferType.SPANNABLE)
        txtNewsLetters!!.isSelected = true
    }

    /**
     * In local mode (IS_CLOUD false), back opens WelcomeScreenNew, except for a guest who came
     * from "ManageAccount", who just leaves. In cloud mode back simply closes this screen. Every
     * branch passes through the overridden finish().
     */
    override fun onBackPressed() {
        if (!Constants.IS_CLOUD) {
            if (!Constants.IS_GUEST || fromWhere != "ManageAccount") {
                val i = Intent(this@RegistrationScreen, WelcomeScreenNew::class.java)
                startActivity(i)
                finish()
                super.onBackPressed()
            } else {
                finish()
                super.onBackPressed()
            }
        } else {
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Sets Constants.IS_NEW_TASK to true whenever this activity finishes, whether through the
     * toolbar arrow or through onBackPressed.
     */
    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }
}
