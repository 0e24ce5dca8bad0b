/*
 * Lets a signed-in user change their account password. Three input fields are checked live as the
 * user types, and the save button is enabled only when every rule holds. On save, a final check
 * runs, then one background task asks the server whether the sync version matches. Only a true
 * reply starts a second task, which logs in with the stored access token, sends the old and new
 * passwords and logs out again. On success the server's encrypted password is written to the local
 * User row, that row is queued for synchronization, and a dialog leads to logout;
 * Constants.isPasswordUpdated carries the outcome between the tasks and the dialog.
 */
package com.cydezo.authentication.changePassword

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.google.gson.Gson
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getJsonDataForLoginToApi
import com.cydezo.common.utility.webService.getJsonDataForLogoutFromApi
import com.cydezo.common.utility.webService.getRequestDataForUpdatePassword
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.LoggerFactory
import java.util.Date
import java.util.Locale

/**
 * Implements View.OnClickListener so the save button is handled in onClick, and overrides
 * manageHistory, showError and finish from BaseActivity.
 */
class UpdatePasswordScreen : BaseActivity(), View.OnClickListener {
    private val fileTAG = UpdatePasswordResponse::class.java.name
    private val log = LoggerFactory.getLogger(UpdatePasswordScreen::class.java)
    private var custom: Dialog? = null
    private var progressDialog: SHCProgressDialog? = null
    /**
     * Supplies isPasswordPatternValid for every validation path and userLogout for the final step.
     */
    private lateinit var utilities: Utilities
    private lateinit var utilitiesJV: Utility
    private lateinit var cardViewRoot: CardView
    private lateinit var btnSaveChangesPassword: SHCButton
    private lateinit var etRepeatNewPassword: SHCEditText
    private lateinit var etNewPassword: SHCEditText
    private lateinit var etPrevPassword: SHCEditText
    private lateinit var tvNewPassword: SHCTextView
    private lateinit var tvNewPasswordInfo: SHCTextView
    private lateinit var tvWarningConfirmPassword: SHCTextView
    private lateinit var tvCurrentPasswordWarning: SHCTextView
    private lateinit var rlBottomButton: RelativeLayout
    private var isSignUpToCloud: Boolean = false
    /**
     * Loaded from preferences under "AccessToken_" plus the user id, and replaced when the login
     * reply carries a different token, so the update and logout calls use the newest one.
     */
    private var currentAccessToken: String = ""
    /**
     * Secure preference store that holds per-user keys such as "AccessToken_<id>" and
     * "SyncIntervalTime_<id>", and is passed to the logout utility.
     */
    private lateinit var synchronizationPreferences: SHCSecurePreferences

    /**
     * init must run before the listener, watcher and button steps, because they use its lateinit
     * views. The final buttonEnableDisable call starts the button disabled, since all three fields
     * are empty at that point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        displayToolbar()
        init()
        eventListener()
        setTextWatcher()
        buttonEnableDisable()
    }

    // to initialize the variables
    fun init() {
        // Binds the views from activity_account_settings. Any lateinit field read before this
        // point throws UninitializedPropertyAccessException.
        cardViewRoot = findViewById(R.id.cardViewRoot)
        btnSaveChangesPassword = findViewById(R.id.btnSaveChangesPassword)
        etPrevPassword = findViewById(R.id.ed_prev_Pass)
        etNewPassword = findViewById(R.id.ed_password)
        etRepeatNewPassword = findViewById(R.id.ed_confirmpwd)
        tvCurrentPasswordWarning = findViewById(R.id.tvCurrentPasswordWarning)
        tvNewPasswordInfo = findViewById(R.id.tvNewPasswordInfo)
        tvWarningConfirmPassword = findViewById(R.id.tvWarningConfirmPassword)
        tvNewPassword = findViewById(R.id.tvNewPassword)
        rlBottomButton=findViewById(R.id.rlBottomButton)
        // Opens the "Synchronization" store with a fixed secret string and the flag true; both are
        // passed through unchanged.
        synchronizationPreferences = SHCSecurePreferences(
            this@UpdatePasswordScreen,
            "Synchronization",
            "WmTfYa?anLG",
            true
        )
        utilities = Utilities()
        utilitiesJV = Utility()

    }

    // Here we are applying the text change listener to our input fields and then on the basis of the result of validations, we are changing the UI
    private fun setTextWatcher() {
        // here we are checking as its name say like a watcher on the password for validations, UI
        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                passwordWatcherValidation()
                confirmPasswordWatcherValidation()
                buttonEnableDisable()
            }
        })
        // here we are checking as its name say like a watcher on the confirm password for validations, UI
        etRepeatNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                confirmPasswordWatcherValidation()
                buttonEnableDisable()
            }


        })
        // The current-password watcher shows its own empty warning, and its value also decides the
        // old-equals-new rule checked in buttonEnableDisable.
        etPrevPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                currentPasswordValidation()
                buttonEnableDisable()
            }
        })
    }

    /**
     * Every condition must hold: all three fields non-blank after trim, old different from new,
     * new equal to confirm, length 12 to 80, pattern valid, and passwordWatcherValidation true.
     * Because && short-circuits, passwordWatcherValidation and its UI changes run only when the
     * earlier checks pass. For example, an 11-character new password stops at the length test and
     * leaves the button disabled.
     */
    private fun buttonEnableDisable() {
        if (etPrevPassword.text.toString().trim().isNotEmpty() && etNewPassword.text.toString().trim().isNotEmpty() && etRepeatNewPassword.text.toString().trim().isNotEmpty() && etPrevPassword.text.toString()!=etNewPassword.text.toString() && etNewPassword.text.toString()==etRepeatNewPassword.text.toString() && (etNewPassword.text.toString().length in 12..80)
            && utilities.isPasswordPatternValid(etNewPassword.text.toString()) && passwordWatcherValidation()
        ) {
            // Enabled and disabled states differ only in the orange or light-orange drawable plus
            // isEnabled.
            btnSaveChangesPassword.isEnabled = true
            btnSaveChangesPassword.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.round_corner_bg_button_orange,
                null
            )
        } else {
            btnSaveChangesPassword.isEnabled = false
            btnSaveChangesPassword.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.round_corner_bg_button_lightorange,
                null
            )

        }

    }


    // this method is being used in activity to show the current password view on the basis of validations
    private fun currentPasswordValidation() {
        try {
            if (etPrevPassword.text.toString().trim().isEmpty()) {
                etPrevPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
                etPrevPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                var currentPasswordEmptyMsg = resources.getString(com.dalnenor.bleapi.R.string.please_Enter_CurrentPassword)
                tvCurrentPasswordWarning.text = currentPasswordEmptyMsg
                tvCurrentPasswordWarning.visibility = View.VISIBLE
            } else {
                tvCurrentPasswordWarning.visibility = View.GONE
                etPrevPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_darkGray, null))
                etPrevPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
            }

        } catch (e: Exception) {
            log.error("$fileTAG currentPasswordValidation ", e)
        }
    }

    // this method is being used in activity to show the confirm password view on the basis of validations like valid and invalid
    private fun confirmPasswordWatcherValidation() {
        // Checks run in order: empty, then mismatch, then match. An empty confirm field shows
        // "please confirm" rather than "does not match", even when the new password is filled in.
        try {
            if (etRepeatNewPassword.text.toString().trim().isEmpty()) {
                tvWarningConfirmPassword.visibility = View.VISIBLE
                var confirmEmptyMsg = resources.getString(com.dalnenor.bleapi.R.string.please_Confirm_NewPassowrd)
                tvWarningConfirmPassword.text = confirmEmptyMsg
                tvWarningConfirmPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etRepeatNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etRepeatNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
            } else if (etNewPassword.text.toString() != etRepeatNewPassword.text.toString()) {
                tvWarningConfirmPassword.text =
                    resources.getString(com.dalnenor.bleapi.R.string.Validations_PasswordDoesNotMatch)
                tvWarningConfirmPassword.visibility = View.VISIBLE
                tvWarningConfirmPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etRepeatNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etRepeatNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )

            } else {
                tvWarningConfirmPassword.visibility = View.GONE
                etRepeatNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
                etRepeatNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_darkGray, null))
            }

        } catch (e: java.lang.Exception) {
            log.error("$fileTAG confirmPasswordWatcherValidation ", e)
        }
    }

    // this method is being used in activity to show the password view on the basis of validations like valid and invalid
    private fun passwordWatcherValidation(): Boolean {
        try {
            // Takes the text before the first "@" of Constants.EMAIL_ID and lowercases it with
            // Locale.ROOT. The new password is lowercased the same way, so the containment test
            // ignores case.
            val contextUSer= Constants.EMAIL_ID
            val stringArray = contextUSer.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val varUser  = stringArray[0].lowercase(Locale.ROOT)

            if(etNewPassword.text.toString().lowercase(Locale.ROOT).contains(varUser)){
                etNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
                etNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvNewPasswordInfo.text =
                    resources.getString(com.dalnenor.bleapi.R.string.Validations_PasswordContainsUsername)

                return false
            }
            else if (!(utilities.isPasswordPatternValid(etNewPassword.text.toString())) && etNewPassword.text.toString().isNotEmpty()) {
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvNewPasswordInfo.text =
                    resources.getString(com.dalnenor.bleapi.R.string.changePassword_info_passwordValidation)
                etNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
                etNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                return false
            } else if (etNewPassword.text.toString().isEmpty()) {
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                var newPasswordEmptyMsg = resources.getString(com.dalnenor.bleapi.R.string.please_Enter_NewPassword)
                tvNewPasswordInfo.text = newPasswordEmptyMsg
                etNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
                etNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                return false
            } else if (etPrevPassword.text.toString().isNotEmpty() && etNewPassword.text.toString().isNotEmpty() && etPrevPassword.text.toString() == etNewPassword.text.toString()) {
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvNewPasswordInfo.text =
                    resources.getString(com.dalnenor.bleapi.R.string.validations_password_old_new_match)
                etNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
                etNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                return false
            } else {
                // On success the info line keeps showing the rules text, but in white instead of
                // orange.
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.white, null))
                etNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
                tvNewPasswordInfo.text =
                    resources.getString(com.dalnenor.bleapi.R.string.changePassword_info_passwordValidation)
                etNewPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_darkGray, null))
                return true
            }
        } catch (e: Exception) {
            log.error("$fileTAG passwordWatcherValidation ", e)
        }
        // Reached only if an exception was caught above, in which case the password is treated as
        // valid for buttonEnableDisable.
        return true
    }

    // set listener on their views which are being used in screen
    private fun eventListener() {
        btnSaveChangesPassword.setOnClickListener(this)
    }

    // this method sets the spacing to the textview
    private fun setTextViewMargin(
        tvWidget: TextView,
        leftSpace: Int,
        topSpace: Int,
        rightSpace: Int,
        bottomSpace: Int,
    ) {
        try {
            // onClick passes four zeros, which clears any padding on the label.
            tvWidget.setPadding(leftSpace, topSpace, rightSpace, bottomSpace)
        } catch (e: Exception) {
            log.error("$fileTAG setTextViewMargin() - ", e.message)
        }
    }

    // is used in activity to show their custom toolbar with back feature.
    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.splashScreenToolbar)
        val toolbarManagement = ToolbarManagement(this)
        // Only the back button has behaviour; it calls the overridden finish, which can also
        // trigger an upload sync.
        val toolBarClickCallBack: ToolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickSaveButton() {
            }

            override fun clickBackButton() {
                finish()
            }

            override fun clickInfoButton() {

            }
        }
        toolbarManagement.showToolbar(
            this,
            toolbar,
            true,
            true,
            true,
            resources.getString(com.dalnenor.bleapi.R.string.Settings_lbl_AccountSettings),
            false,
            false,
            toolBarClickCallBack
        )
    }

    /**
     * Runs on the UserOperationTask background thread, so every UI change is sent through
     * runOnUiThread or showAlert. Sets Constants.isPasswordUpdated only after the server reports
     * success and the local User row update returns something other than -1.
     */
    private fun userOperations() {
        val selectUserCursor: Cursor?
        val db: SQLiteDatabase? = DatabaseManager.getInstance().openDatabase()
        try {
            selectUserCursor = db!!.query(
                "User",
                null,
                "UserId=?",
                arrayOf(Constants.USER_ID.toString() + ""),
                null,
                null,
                null
            )
            // No row for Constants.USER_ID leads to the "incorrect" alert branch below, and no
            // server call is made.
            if (selectUserCursor!=null&&selectUserCursor.moveToFirst()) {
                val userSource = selectUserCursor.getString(selectUserCursor.getColumnIndex("Source"))
                try {
                    // The token saved by an earlier sync is used to log in again and obtain a
                    // fresh session token.
                    currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID)
                    val apiResponseUS: String = ApiHelper.makeAPiCall(
                        getJsonDataForLoginToApi(
                            this,
                            currentAccessToken
                        ), ApiHelper.ApiUrl.LOGIN_TO_API, this
                    )!!
                    // The !! on the reply turns a null response into an exception. The inner catch
                    // then shows the server-failure alert.
                    val accessToken = Gson().fromJson(apiResponseUS, AccessToken::class.java)
                    // Only the status "Valid" continues. The other listed statuses end the method
                    // with no message, so the task just dismisses the progress dialog.
                    if (accessToken.getUserStatus() == "Valid") {
                        accessToken.setPdfExportStatisticsDate(this)
                        // A changed token is saved right away, so later calls and the next sync
                        // use it.
                        if (currentAccessToken != accessToken.getAccessToken()) {
                            synchronizationPreferences.putString(
                                "AccessToken_" + Constants.USER_ID,
                                accessToken.getAccessToken()
                            )
                            currentAccessToken = accessToken.getAccessToken()
                        }
                        synchronizationPreferences.putInt(
                            "SyncIntervalTime_" + Constants.USER_ID,
                            accessToken.getSyncIntervalTime()
                        )
                        // The new password is read from the confirm field. validatePasswordNew has
                        // already required it to equal the new-password field.
                        val oldPassword = etPrevPassword.text.toString()
                        val newPassword = etRepeatNewPassword.text.toString()
                        val inputParameters = getRequestDataForUpdatePassword(
                            oldPassword,
                            newPassword,
                            log
                        )
                        // The update request carries the refreshed token. A null reply makes Gson
                        // return null, and reading message then throws, which the inner catch
                        // turns into the server-failure alert.
                        val resultLoginFromApi = Gson().fromJson(
                            ApiHelper.makeAPiCall(
                                inputParameters,
                                ApiHelper.ApiUrl.UPDATE_PASSWORD,
                                currentAccessToken,
                                this
                            ), UpdatePasswordResponse::class.java
                        )
                        // A non-null message is treated as a server-side failure. The status code
                        // is only looked at when message is absent.
                        if (resultLoginFromApi.message == null) {
                            if (resultLoginFromApi.changePasswordStatus == Enumeration.ChangePasswordStatus.PasswordUpdatedSuccessfully.status) {
                                // The encrypted password from the server is kept in Constants and
                                // also stored in the User row by updateAccountSettings.
                                Constants.encryptedPassword =
                                    resultLoginFromApi.EncryptedPassword
                                // The sync queue entry and the success flag follow the local
                                // update, so a failed or absent update never queues history or
                                // shows the success dialog.
                                if (updateAccountSettings(userSource, resultLoginFromApi) != -1) {
                                    manageHistory()
                                    Constants.isPasswordUpdated = true
                                }
                            } else {
                                // Any other status, such as old and new being the same, is handled
                                // on the UI thread because setPasswordValidationStatus touches
                                // views.
                                runOnUiThread { setPasswordValidationStatus(resultLoginFromApi) }
                            }
                        } else {
                            showAlert(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                        }
                        // The session is logged out after every reply that got past the "Valid"
                        // check, whether the update succeeded or not.
                        ApiHelper.makeAPiCall(
                            getJsonDataForLogoutFromApi(
                                currentAccessToken
                            ), ApiHelper.ApiUrl.LOGOUT_FROM_API, this
                        )
                    } else {
                        when (accessToken.getUserStatus()) {
                            "PasswordReset" -> {}
                            "Deleted" -> {}
                            "Locked" -> {}
                            "InValid" -> {}
                        }
                    }
                } catch (ec: Exception) {
                    // Covers failures in the login, update and logout calls, and in Gson parsing,
                    // for the found user.
                    log.error("$fileTAG userOperations() - ", ec)
                    showAlert(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                }
            } else {
                log.info("$fileTAG userOperations() user not found in db - userId:" + Constants.USER_ID)
                showAlert(getString(com.dalnenor.bleapi.R.string.changePassword_info_incorrect))
            }
            if (selectUserCursor != null) {
                selectUserCursor.close()
            }
        } catch (ec: Exception) {
            log.error(fileTAG + "error occur in update password : " + ec)
        } finally {
            // The database is closed only if it was obtained and is still open, including when an
            // exception was thrown.
            if(null!=db){
                if (db.isOpen) {
                    DatabaseManager.getInstance().closeDatabase()
                }
            }
        }
    }

    /**
     * Lets background code show the error dialog by posting showError to the main thread.
     */
    private fun showAlert(message: String) {
        runOnUiThread {
            showError(message)
        }
    }


    /**
     * Gson fills these fields by name from the update reply. If changePasswordStatus is missing it
     * stays 0, and message stays null.
     */
    private class UpdatePasswordResponse {
        var message: String? = null
        var EncryptedPassword: String? = null
        var changePasswordStatus = 0
    }

    /**
     * Second stage, started only when CheckSyncVersion gets a true reply. The progress dialog from
     * the first stage stays up until this task's onPostExecute.
     */
    private inner class UserOperationTask : SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {
        }

        /**
         * The extra catch keeps anything thrown by userOperations from reaching the threading
         * helper; the method then returns null.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                userOperations()
            } catch (e: Exception) {
                log.error("$fileTAG UserOperationTask - ", e)
            }
            return null
        }

        /**
         * Runs after userOperations, so the flag shows whether the server update and local update
         * both succeeded.
         */
        override fun onPostExecute(result: Void?) {
            dialogDismiss()
            if (Constants.isPasswordUpdated) {
                showChangePasswordDialog()
                }
            }
    }

    private fun showChangePasswordDialog() {
        var msg = getString(com.dalnenor.bleapi.R.string.Validations_PasswordUpdatedSuccessfully)
        // Newlines in the success message become spaces, so the dialog shows one paragraph.
        msg = msg.replace("\n", " ")
        SHCInformationDialog().showInformationSingleButtonDialog(
            this,
            resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
            msg,
            false,
            resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            object : DialogClickCallBacks {
                // Clears the shared flag before logout so a later visit does not show the dialog
                // again.
                override fun clickDialogButtonYes() {
                    Constants.isPasswordUpdated = false
                    userLogout()
                }

                override fun clickDialogButtonCancel() {}
            })
    }

    /**
     * user logout
     */
    fun userLogout() {
        // Delegates to Utilities with the same synchronization preferences opened in init.
        try {
            utilities.userLogout(this, synchronizationPreferences)
        } catch (ec: Exception) {
            log.error("$fileTAG userLogout", ec)
        }
    }

    /**
     * Writes the server's encrypted password and update metadata into the User row. Returns the
     * update result, or 0 when an exception is caught before the update finishes.
     */
    private fun updateAccountSettings(userSource: String,resultLoginFromApi: UpdatePasswordResponse) : Int {
        val db: SQLiteDatabase? = DatabaseManager.getInstance().openDatabase()
        var insert = 0
        try {
            val utilDate = Date()
            // Milliseconds since the epoch, turned into a Double through its string form.
            Constants.UPDATE_DATE = Date().time.toString().toDouble()
            // The plain new password from the confirm field is kept in Constants.PASSWORD, while
            // the row stores the encrypted form.
            Constants.PASSWORD = etRepeatNewPassword.text.toString()
            Constants.GLOBAL_TIME = FORMATTER_HELPER.dfymdthmsssDashWithTZ!!.format(utilDate)
            // Joins the app type and version, the device id, and the part of the old Source
            // starting at the first "USE". For Source "abcUSE12" the tail is "USE12". With no
            // "USE", indexOf gives -1, substring throws, the catch logs it, and 0 is returned.
            val disSource = (Constants.APP_TYPE_AND_VERSION
                    + Constants.APP_DEVICE_ID
                    + userSource.substring(userSource.indexOf("USE"))
                    )
            val values = ContentValues()
            values.put("UserId", Constants.USER_ID)
            values.put("Password", resultLoginFromApi.EncryptedPassword)
            values.put("GlobalTime", Constants.GLOBAL_TIME)
            values.put("UpdatedDate", Constants.UPDATE_DATE)
            values.put("UpdatedSource", disSource)
            // The where clause matches on Constants.USER_ID, so at most that user's rows change.
            insert = db!!.update("User", values, "UserId=" + Constants.USER_ID, null)
        } catch (ec: Exception) {
            log.error("error occur in updateAccountSettings : $ec")
        } finally {
            if(null!=db) {
                if (db.isOpen) {
                    DatabaseManager.getInstance().closeDatabase()
                }
            }
        }
        return insert
    }

    /**
     * queue the updated user record for synchronization
     */
    override fun manageHistory(): Long {
        // Queues history only for cloud users or non-guest users. For guest-only local use it
        // skips straight to returning 0.
        if (Constants.IS_CLOUD||!Constants.IS_GUEST) {
            val queueCursor: Cursor?
            val db: SQLiteDatabase? = DatabaseManager.getInstance().openDatabase()
            try {
                // Reads the freshly updated User row so the queued record contains the new
                // encrypted password and dates.
                val selectQuery = "Select * from User Where UserId=" + Constants.USER_ID
                queueCursor = db!!.rawQuery(selectQuery, null)
                // Each entry is a column name, a type tag and a format joined by "@". They are
                // passed as varargs to CommonDataHelper.getJSONString.
                val exceptionColumnsTimeCreated = arrayOf(
                    "DOB@DATE@" + FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    "CreatedDate@DATE@" + FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    "UpdatedDate@DATE@" + FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    "DeviceId@String@"
                )

                val recordData = CommonDataHelper.getJSONString(this,
                    queueCursor,
                    *exceptionColumnsTimeCreated
                )
                val values = ContentValues()
                values.put("UserId", Constants.USER_ID)
                values.put("TableName", "User")
                values.put("RecordData", recordData)
                // Each successful password change adds one SynchronizationQueue row tagged with
                // the table name "User".
                db.insert("SynchronizationQueue", null, values)
                queueCursor?.close()
            } catch (ex: Exception) {
                log.error("$fileTAG - manageHistory$ex")
            } finally {
                if(null!=db){
                    if (db.isOpen) {
                        DatabaseManager.getInstance().closeDatabase()
                    }
                }
            }
        }
        // The result is always 0, whether or not a row was queued.
        return 0
    }

    /**
     * Final check run on save. It first resets the current and confirm warnings, then returns
     * false on the first failure, marking the offending field. Only a non-blank current password,
     * a new password of 12 to 80 pattern-valid characters equal to the confirm field, and
     * different from the current one returns true.
     */
    private fun validatePasswordNew() : Boolean{
        tvCurrentPasswordWarning.visibility = View.GONE
        etPrevPassword.background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.round_corner_bg_edit_text,
            null
        )
        tvWarningConfirmPassword.visibility = View.GONE
        tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.white, null))
        if (etPrevPassword.text.toString().trim { it <= ' ' }.isEmpty()) {
            etPrevPassword.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.border_round_corner_bg_edit_text,
                null
            )
            var currentPasswordEmptyMsg =
                resources.getString(com.dalnenor.bleapi.R.string.please_Enter_CurrentPassword)
            tvCurrentPasswordWarning.text = currentPasswordEmptyMsg
            tvCurrentPasswordWarning.visibility = View.VISIBLE
            return false
        } else
            if ((etNewPassword.text.toString().length in 12..80) && (utilities.isPasswordPatternValid(etNewPassword.text.toString())
                ) ) {
                if (etNewPassword.text.toString()==etRepeatNewPassword.text.toString()) {
                    // When old and new match, only the current-password field is bordered, and the
                    // method returns false without any message.
                    if (etPrevPassword.text.toString()==etNewPassword.text.toString()) {
                        etPrevPassword.background = ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.border_round_corner_bg_edit_text,
                            null
                        )
                        return false
                    } else
                        return true
                } else
                    etRepeatNewPassword.background = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.border_round_corner_bg_edit_text,
                        null
                    )

                // Reached only when confirm differs from new: the confirm border set above plus
                // the warning and orange info line.
                tvWarningConfirmPassword.visibility = View.VISIBLE
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                tvWarningConfirmPassword.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                return false
            } else {
                tvNewPasswordInfo.setTextColor(resources.getColor(com.dalnenor.bleapi.R.color.common_Orange, null))
                etNewPassword.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )

                return false
            }
    }
    

    /**
     * Single-button dialog whose callbacks do nothing, so tapping OK just closes it. Call it on
     * the main thread, or go through showAlert from background code.
     */
    override fun showError(msg: String) {
        SHCInformationDialog().showInformationSingleButtonDialog(
            this,
            resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
            msg,
            false,
            resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            object : DialogClickCallBacks {
                override fun clickDialogButtonYes() {}
                override fun clickDialogButtonCancel() {}
            })
    }

    /**
     * Public entry point used by onClick; it returns validatePasswordNew's result unchanged.
     */
    fun validation(): Boolean {
        return validatePasswordNew()
    }

    override fun finish() {
        super.finish()
        // After closing, a non-guest user with a connection triggers an upload sync using
        // Constants.activityContext, because this activity is finishing.
        if (!Constants.IS_GUEST) if (haveInternet()) callSyncUploadRequest(
            Constants.activityContext
        )
        // Set on every finish, including back navigation from the toolbar.
        Constants.IS_NEW_TASK = true
    }


    /**
     * on click event of buttons
     *
     * @param v, View
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSaveChangesPassword -> {
                // Clears the new-password label padding before validating.
                setTextViewMargin(tvNewPassword, 0, 0, 0, 0)
                // The button can only be clicked once enabled, but validation runs again here and
                // marks the fields on failure.
                if (validation()) {
                    if (haveInternet()) {
                        // Starts the version check. It shows the progress dialog, and a true reply
                        // then chains into UserOperationTask.
                        CheckSyncVersion().execute()

                    } else {
                        // Without a connection only the internet message is shown; both callbacks
                        // do nothing, so no task starts.
                        Utilities().showInternetMSG(this,object: DialogClickCallBacks{
                            override fun clickDialogButtonYes() {
                            }

                            override fun clickDialogButtonCancel() {
                            }
                        })
                    }
                }


            }
        }
    }

    /**
     * Set validation status  return valid or invalid status and also Set password and confirm password messages.
     * @param passwordResponse
     */

    private fun setPasswordValidationStatus(passwordResponse: UpdatePasswordResponse?) {
        // Runs on the UI thread for server statuses other than success. It shows field hints when
        // the status means old and new are the same; in every other case it resets the
        // current-password style and shows the "incorrect" alert.
        try {
            if (passwordResponse != null) {
                if (null != etPrevPassword.text && etPrevPassword.text.toString().trim { it <= ' ' }.isNotEmpty()
                    && passwordResponse.changePasswordStatus == Enumeration.ChangePasswordStatus.OldAndNewPasswordSame.status) {
                        // For the same-password status it re-checks the current password's length
                        // and pattern to decide whether to show the info line.
                        if(etPrevPassword.text!!.length in 12..80) {
                            if (utilities.isPasswordPatternValid(etPrevPassword.text.toString())) {
                                if (etPrevPassword.text.toString() !== etPrevPassword.text.toString())
                                    tvWarningConfirmPassword.visibility = View.VISIBLE
                            } else {
                                tvNewPasswordInfo.visibility = View.VISIBLE
                            }
                        }
                        else
                            tvNewPasswordInfo.visibility = View.VISIBLE
                    } else{
                        // Any other status, or a blank current password, lands here and is
                        // reported as an incorrect password.
                        etPrevPassword.background = ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.round_corner_bg_edit_text,
                            null
                        )
                        showAlert(getString(com.dalnenor.bleapi.R.string.changePassword_info_incorrect))
                    }

                } else {
                    // Logs when the server reply was null, with no UI change.
                    log.debug(fileTAG + " setPasswordValidationStatus ", "password response is null")
                }
            } catch (ec: Exception) {
                log.error("$fileTAG setPasswordValidationStatus - ", ec)
            }
        }

    /**
     * Intent extra key and values read by the screen started in moveNextScreenGuestORCloud.
     */
    companion object {
        const val SIGNUP_CLOUD = "SIGNUP_CLOUD"
        const val NEW_USER = 1
        const val EXISTING_USER = 2
    }

    fun moveNextScreenGuestORCloud(statusUser: Int, dialogCustom: Dialog, screenClass: Class<*>) {
        try {
            // Switches the session to cloud mode before navigating, so manageHistory and other
            // checks on Constants.IS_CLOUD see it.
            Constants.IS_CLOUD = true
            dialogCustom.dismiss()
            val intent = Intent(this, screenClass)
            // The target screen receives SIGNUP_CLOUD as both key and value, "From" = NEW_USER
            // (1), and "User" = the caller's status.
            intent.putExtra(SIGNUP_CLOUD, SIGNUP_CLOUD)
            intent.putExtra("From", NEW_USER)
            intent.putExtra("User", statusUser)
            startActivity(intent)
        } catch (ec: Exception) {
            log.error("$fileTAG moveNextScreenGuestORCloud - ", ec)
        }
    }

    //Start and Stop animating circular progress.
    private fun showProgress() {
        try {
            // A new progress dialog instance is stored in the field so dialogDismiss can close it
            // later.
            progressDialog = SHCProgressDialog().getInstance()
            progressDialog!!.show(
                supportFragmentManager, "", true
            )
        } catch (ec: Exception) {
            log.error("$fileTAG showProgress - ", ec)
        }
    }

    private fun dialogDismiss() {
        try {
            // Dismissing is skipped when no dialog was created or it is already hidden, so both
            // tasks can call this without harm.
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (ec: Exception) {
            log.error("$fileTAG dialogDismiss - ", ec)
        }
    }
    /**
     * First stage. The result is an internal code that onPostExecute handles: 7 means the versions
     * match, 8 means they do not, 9 means any other failure.
     */
    private inner class CheckSyncVersion : SHCThreading<Void, Void, Int>() {
        override fun onPreExecute() {
            showProgress()
        }
        override fun doInBackground(vararg params: Void?): Int {
            // 9 is the default, so an empty reply, a reply containing "Message", or a caught
            // exception all end as 9.
            var resultVersion = 9
            try {
                // GET request to the sync-version URL with the encoded version appended; the other
                // arguments are passed as given.
                val apiResponse: String = ApiHelper.makeAPiCall(
                    ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.value +
                            Constants.getEncodeSyncVersion(),
                    null,
                    10000,
                    false,
                    "GET"
                )!!
                if (apiResponse.isEmpty()) {
                    resultVersion = 9
                    log.error("Getting Other Error")
                } else {
                    // A reply that carries a "Message" property is treated as an error and leaves
                    // the code at 9.
                    if (!apiResponse.contains("\"Message\"")) {
                        // Boolean.valueOf is true only for "true" in any letter case. Any other
                        // text, such as "false" or "yes", gives 8.
                        val isSuccess: Boolean = java.lang.Boolean.valueOf(apiResponse)
                        if (isSuccess) {
                            resultVersion = 7
                        } else {
                            if (!isSuccess) {
                                resultVersion = 8
                            }
                        }
                    }
                }
            } catch (ec: Exception) {
                log.error("$fileTAG CheckSyncVersion - ", ec)
            }
            return resultVersion
        }

        /**
         * Code 7 keeps the progress dialog open and hands off to UserOperationTask. Codes 8 and 9
         * close it and show a version or not-updated message.
         */
        override fun onPostExecute(result: Int) {
            when (result) {
                7 -> {
                    UserOperationTask().execute()
                }

                8 -> {
                    dialogDismiss()
                    showError(
                        resources.getString(com.dalnenor.bleapi.R.string.Synchronization_Version_NotMatched)
                    )
                }
                9->{
                    dialogDismiss()
                    showError(
                        resources.getString(com.dalnenor.bleapi.R.string.validations_password_password_donot_updated)
                    )
                }

            }

        }
    }
}
