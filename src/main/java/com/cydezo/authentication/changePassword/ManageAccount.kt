/*
 * Shows the account screen: it links to the password change, login activity and client management
 * screens, offers online registration to guests, and lets other users delete their account.
 * onCreate builds the toolbar, binds the views and attaches this activity as their click listener.
 * It then sets which views are visible from Constants.IS_GUEST and turns part of the registration
 * info text into a clickable link. Deleting an account runs a confirmation dialog followed by
 * AccountDeleteTask, which logs in to the API for a fresh token, posts the delete request, logs
 * out again and reports the result in an alert. The progress dialog and currentAccessToken are
 * shared between the activity and that task.
 */
package com.cydezo.authentication.changePassword

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.google.gson.Gson
import com.cydezo.authentication.clientManagement.ClientManagement
import com.cydezo.authentication.loginActivity.LoginActivity
import com.cydezo.authentication.registration.RegistrationScreen
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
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
import com.cydezo.common.utility.webService.getUserDeleteData
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * One listener serves all five clickable views, so every click goes through onClick and is
 * dispatched by view id.
 */
class ManageAccount : BaseActivity(), View.OnClickListener {
    private val TAG = ManageAccount::class.java.name
    private val log = LoggerFactory.getLogger(ManageAccount::class.java)
    var toolbar: Toolbar? = null
    private lateinit var tvChangePassword: SHCTextView
    private lateinit var tvLoginActivity: SHCTextView
    private lateinit var tvClientManagement: SHCTextView
    private lateinit var btnDeleteAccount: SHCButton
    private lateinit var btnRegisterOnline: SHCButton
    private lateinit var cvRootManageAccount: CardView
    private lateinit var tvOnlineRegistrationInfo: SHCTextView
    /**
     * Holds the registration info text with its link and colour spans; it is rebuilt each time
     * setOnlineRegistrationInfo runs.
     */
    private lateinit var ss: SpannableString
    /**
     * Collects the offset of every recorded '%' in the delimited text; only the first two entries
     * are used, as the start and end of the link.
     */
    private lateinit var moduloIndex: MutableList<Int>
    private lateinit var cvonlineRegistration: CardView
    private var isSignUpToCloud = false
    private var accountDeleteTask: AccountDeleteTask? = null
    /**
     * Sent with the login request and replaced by the token that login returns when the status is
     * Valid; the delete and logout calls then use the replaced value.
     */
    private var currentAccessToken: String = ""
    private lateinit var utilitiesJV: Utility
    private lateinit var utilities: Utilities
    /**
     * Assigned by showProgress and closed by dialogDismiss; it stays null until a deletion has
     * started.
     */
    private var progressDialog: SHCProgressDialog? = null

    /**
     * init must run before eventListener and loadData, because both read lateinit views; reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_account)
        displayToolbar()
        init()
        eventListener()
        loadData()
    }

    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManager = ToolbarManagement(this)
        // The toolbar was assigned on the line above, so the non-null assertion holds as long as
        // the layout contains R.id.toolbar.
        toolbarManager.showToolbar(this,
            toolbar!!,
            isToolbarVisible = true,
            isBackButtonVisible = true,
            isTvTitleVisible = true,
            title = resources.getString(R.string.profile_lbl_accounts),
            isInfoButtonVisible = true,
            isSaveButton = true,
            toolBarClickCallBack = object : ToolBarClickCallBack {
                // Back only finishes this activity, which returns to whatever screen started it.
                override fun clickBackButton() {
                    this@ManageAccount.finish()
                }

                // The info and save buttons are requested as visible, but clicking them does
                // nothing here.
                override fun clickInfoButton() {}
                override fun clickSaveButton() {}
            })
    }

    private fun init() {
        tvChangePassword = findViewById(R.id.tvChangePassword)
        tvLoginActivity = findViewById(R.id.tvLoginActivity)
        tvClientManagement = findViewById(R.id.tvClientManagement)
        btnDeleteAccount = findViewById(R.id.btnDeleteAccount)
        btnRegisterOnline = findViewById(R.id.btnRegisterOnline)
        cvRootManageAccount = findViewById(R.id.cvRootManageAccount)
        tvOnlineRegistrationInfo = findViewById(R.id.tvOnlineRegistrationInfo)
        cvonlineRegistration = findViewById(R.id.cvonlineRegistration)
        utilities = Utilities()
        utilitiesJV = Utility()

    }

    private fun eventListener() {
        tvChangePassword.setOnClickListener(this)
        tvLoginActivity.setOnClickListener(this)
        tvClientManagement.setOnClickListener(this)
        btnRegisterOnline.setOnClickListener(this)
        btnDeleteAccount.setOnClickListener(this)
    }


    /**
     * Guests see only the online registration button and card; all other users see the delete
     * button and the root card, so exactly one view of each pair is visible.
     */
    private fun loadData() {
        btnDeleteAccount.visibility = if (!Constants.IS_GUEST) View.VISIBLE else View.GONE
        cvRootManageAccount.visibility = if (!Constants.IS_GUEST) View.VISIBLE else View.GONE
        btnRegisterOnline.visibility = if (!Constants.IS_GUEST) View.GONE else View.VISIBLE
        cvonlineRegistration.visibility = if (!Constants.IS_GUEST) View.GONE else View.VISIBLE
        setOnlineRegistrationInfo()
    }

    /**
     * Ids not listed here fall through the when and are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvChangePassword -> {
                changePassword()
            }
            R.id.tvLoginActivity -> {
                loginActivity()
            }
            R.id.tvClientManagement -> {
                clientManagement()
            }
            R.id.btnRegisterOnline -> {
                registerOnline()
            }
            R.id.btnDeleteAccount -> {
                // Without a connection only the internet message is shown and nothing is deleted;
                // its callbacks do nothing.
                if (!haveInternet()) {
                    utilities.showInternetMSG(
                        this,
                        object : DialogClickCallBacks {
                            override fun clickDialogButtonYes() {}
                            override fun clickDialogButtonCancel() {}
                        }
                    )
                } else {
                    accountDeletionConfirmationDialog()
                }
            }
        }
    }

    private fun changePassword() {
        val intent = Intent(this, UpdatePasswordScreen::class.java)
        startActivity(intent)
    }

    private fun loginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    private fun clientManagement() {
        val intent = Intent(this, ClientManagement::class.java)
        startActivity(intent)
    }

    /**
     * Swaps the first %placeholder% for the data protection link label, then strips the delimiters
     * to get the shown text, and spans the label using '%' offsets taken from the delimited text.
     */
    private fun setOnlineRegistrationInfo() {
        val stringOnlineRegistraionInfo =
            resources.getString(R.string.ManageAccount_lbl_OnlineRegistrationInfo)
        moduloIndex = ArrayList()
        // First pass: whatever sits between the first pair of '%' is replaced by the link label,
        // keeping the '%' around it.
        var dataGap = RegistrationScreen.substringBetween(stringOnlineRegistraionInfo, "%", "%")
        val str =
            RegistrationScreen.replace(stringOnlineRegistraionInfo, "%$dataGap%", "%" + resources.getString(R.string.ManageAccount_lbl_OnlineRegistration_DataProtectionLink) + "%", -1)
        // Second pass: the label is read back and its delimited form is replaced by the bare
        // label, giving the text that is actually displayed.
        dataGap = RegistrationScreen.substringBetween(str, "%", "%")
        val spannedText = RegistrationScreen.replace(str, "%$dataGap%", dataGap, -1)

        // Marker positions are taken from the text that still contains the '%' delimiters
        var indexTemp = -1
        // Records each '%' offset in str. After a match at i, indexTemp becomes i+1 and the next
        // search starts at i+2, so a '%' directly after another is not recorded. For "See
        // %Privacy% now" the list is [4, 12].
        do {
            indexTemp = str.indexOf("%", indexTemp + 1)
            if (indexTemp == -1) break
            moduloIndex.add(indexTemp)
            indexTemp++
        } while (true)
        ss = SpannableString(spannedText)

        // Opens the formatted imprint URL when the link text is tapped.
        val clickableSpanMedisanaLink: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val formattedImprintUrl = Utility.getFormattedImprintUrl()
                val privacyPolicyLinkIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(formattedImprintUrl))
                try {
                    // Tries the fixed browser package first; if that app is missing, startActivity
                    // throws and the catch below retries with any app that can view the URL.
                    privacyPolicyLinkIntent.setPackage(CHROME_PACKAGE_NAME)
                    startActivity(privacyPolicyLinkIntent)
                } catch (e: Exception) {
                    try {
                        val openBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(formattedImprintUrl))
                        startActivity(openBrowser)
                    } catch (re: Exception) {
                        // Reached only when no app can handle the URL; the tap is then just
                        // logged.
                        log.error("$TAG Data Protaction: Browser not found: ", re)
                    }
                }
            }
        }

        // The span runs from the first '%' offset to the second minus one. With [4, 12] it covers
        // 4..11 in "See Privacy now", which is exactly "Privacy", because removing the opening '%'
        // shifts the label left by one. The resource must yield at least two recorded '%', or
        // moduloIndex[1] throws.
        ss.setSpan(clickableSpanMedisanaLink, moduloIndex[0], moduloIndex[1] - 1, 0)
        // Colours the link range with the common_darkGray colour resource, the same range as the
        // clickable span.
        val blueTextColorSpan = ForegroundColorSpan(resources.getColor(R.color.common_darkGray, null))
        ss.setSpan(blueTextColorSpan,  moduloIndex[0], moduloIndex[1] - 1, 0)
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan; without it
        // the link does not react.
        tvOnlineRegistrationInfo.movementMethod = LinkMovementMethod.getInstance()
        tvOnlineRegistrationInfo.setText(ss, TextView.BufferType.SPANNABLE)
    }

    /**
     * The extras tell RegistrationScreen that it was opened for cloud sign-up from this screen;
     * any exception here is logged and swallowed.
     */
    private fun registerOnline() {
        try {
            if (!haveInternet()) {
                Utilities().showInternetMSG(
                    this,
                    object : DialogClickCallBacks {
                        override fun clickDialogButtonYes() {}
                        override fun clickDialogButtonCancel() {}
                    }
                )
            } else {
                isSignUpToCloud = true
                val intent = Intent(this, RegistrationScreen::class.java)
                intent.putExtra("SIGNUP_CLOUD", "SIGNUP_CLOUD")
                intent.putExtra("From", "ManageAccount")
                startActivity(intent)
            }
        } catch (e: Exception) {
            log.error("$TAG registerOnline - ", e)
        }
    }

    /**
     * Nothing is deleted until the user confirms with the OK button; the No button only logs.
     */
    private fun accountDeletionConfirmationDialog() {
        SHCInformationDialog().showInformationDoubleButtonDialog(
            this,
            resources.getString(R.string.Confirm_Delete_Title),
            getString(R.string.Confirm_Delete_Desc),
            false,
            Enumeration.getDialogButton.doubleButtonDialog.value,
            resources.getString(R.string.lbl_OK),
            getString(R.string.btn_No),
            object : DialogClickCallBacks {
                override fun clickDialogButtonYes() {
                    log.debug("$TAG Delete User click confirmation dialog", " Yes button click")
                    // Cancels a task from an earlier confirmation before starting a new one, so
                    // only the newest task is kept in accountDeleteTask.
                    cancelAsync(accountDeleteTask)
                    accountDeleteTask = AccountDeleteTask()
                    accountDeleteTask!!.execute()
                }

                override fun clickDialogButtonCancel() {
                    log.debug("$TAG Delete User click confirmation dialog", " No button click")
                }
            }
        )
    }

    /**
     * Only a task that is non-null and not yet cancelled is cancelled; any exception is logged and
     * not passed on.
     */
    private fun cancelAsync(shcThreading: SHCThreading<*, *, *>?) {
        try {
            if (shcThreading != null && !shcThreading.isSHCThreadingCancelled) {
                shcThreading.cancelSHCThreading()
            }
        } catch (e: Exception) {
            log.error("$TAG cancelAsync - ", e)
        }
    }


    /**
     * Shows progress, performs login, delete and logout off the UI thread, then closes the
     * progress dialog and shows the outcome.
     */
    private inner class AccountDeleteTask : SHCThreading<Void?, Void?, Enumeration.DeleteAccountResponse>() {
        var responseData: String? = ""
        var isUserValid = false
        /**
         * Stays ErrorSendMail unless the delete response confirms the mail, or unless an exception
         * changes it to SYNCHRONIZATION_UNSUCCESSFUL.
         */
        var deleteAccountResponse: Enumeration.DeleteAccountResponse = Enumeration.DeleteAccountResponse.ErrorSendMail

        override fun onPreExecute() {
            log.debug("$TAG AccountDeleteTask Initiated")
            try {
                showProgress()
            } catch (e: Exception) {
                log.error("$TAG : AccountDeleteTask - onPreExecute() - $e")
            }
        }

        /**
         * The delete request is only sent when login reports the status Valid. For Deleted,
         * InValid or Locked an alert is posted and the result keeps its default, so onPostExecute
         * shows the failure message as well; any other status posts nothing.
         */
        override fun doInBackground(vararg params: Void?): Enumeration.DeleteAccountResponse? {
               try {
                   responseData =  ApiHelper.makeAPiCall(
                        getJsonDataForLoginToApi(this@ManageAccount, currentAccessToken),
                        ApiHelper.ApiUrl.LOGIN_TO_API, this@ManageAccount
                    )
                    // Gson returns null for an empty response, so the userStatus read below then
                    // throws and the catch marks the sync as unsuccessful.
                    val accessToken = Gson().fromJson(responseData, AccessToken::class.java)

                    // isUserValid is set before the delete call so that the finally block logs the
                    // new token out even if the delete request fails.
                    if (accessToken.userStatus == "Valid") {
                        isUserValid = true
                        currentAccessToken = accessToken.accessToken
                        val updatedPassResponse = ApiHelper.makeAPiCall(
                            getUserDeleteData(),
                            ApiHelper.ApiUrl.USERDELETE.value,
                            currentAccessToken,
                            0,
                            false,
                            "POST"
                        )
                        log.info("$TAG : AccountDeleteTask request's Response: $updatedPassResponse")
                        val jsonObject = JSONObject(updatedPassResponse)

                        // A success needs the IsSendMail key and a boolean equal to the IsSendMail
                        // enum value; a missing key or any other value gives ErrorSendMail.
                        deleteAccountResponse = if (jsonObject.has("IsSendMail")) {
                            if (jsonObject.getBoolean("IsSendMail") == Enumeration.DeleteAccountResponse.IsSendMail.value) {
                                log.info("$TAG" + "Detailed Logs : Synchronization : Delete account send mail Successful")
                                Enumeration.DeleteAccountResponse.IsSendMail
                            } else {
                                Enumeration.DeleteAccountResponse.ErrorSendMail
                            }
                        } else {
                            Enumeration.DeleteAccountResponse.ErrorSendMail
                        }
                    } else if (accessToken.userStatus == "Deleted") {
                        // showAlert posts to the UI thread, which is why it can be called from
                        // this background method.
                        showAlert(resources.getString(R.string.ServerRequest_Msg_Failed))
                    } else if (accessToken.userStatus == "InValid") {
                        showAlert(resources.getString(R.string.ServerRequest_Msg_Failed))
                    } else if (accessToken.userStatus == "Locked") {
                        showAlert(resources.getString(R.string.ServerRequest_Msg_Failed))
                    }
                } catch (e: Exception) {
                    this@ManageAccount.log.error("$TAG DeleteAccountResponse " + Log.getStackTraceString(e))
                    // Any failure in login, parsing or the delete call ends up here, including a
                    // response body that is not valid JSON.
                    deleteAccountResponse = Enumeration.DeleteAccountResponse.SYNCHRONIZATION_UNSUCCESSFUL
                } finally {
                    // Logs out with the token that login returned, but only when login succeeded;
                    // a logout error is logged and does not change the result.
                    if (isUserValid) {
                        try {
                            val expiredTokenResponse = ApiHelper.makeAPiCall(
                                getJsonDataForLogoutFromApi(currentAccessToken),
                                ApiHelper.ApiUrl.LOGOUT_FROM_API, this@ManageAccount
                            )
                            this@ManageAccount.log.info("$TAG DeleteAccountResponse Expired Access Token: Success : expireTokenResponse : $expiredTokenResponse")
                        } catch (ex: Exception) {
                            this@ManageAccount.log.error("$TAG DeleteAccountResponse Expired Access Token error:" + ex.message)
                        }
                    }
            }
            return deleteAccountResponse
        }


        /**
         * Closes the progress dialog first, then shows either the mail confirmation message or the
         * generic failure message.
         */
        override fun onPostExecute(accessToken: Enumeration.DeleteAccountResponse) {
            dialogDismiss()
            if (accessToken == Enumeration.DeleteAccountResponse.IsSendMail) {
                val alertMessage: String = resources.getString(R.string.Delete_Email_Confirmation)
                showAlert(alertMessage)
            } else {
                showAlert(resources.getString(R.string.ServerRequest_Msg_Failed))
            }
        }

    }

    /**
     * Runs showError on the UI thread, so the dialog can be shown from background code.
     */
    private fun showAlert(message: String) {
        runOnUiThread { showError(message) }
    }

    private fun showProgress() {
        try {
            // The instance is stored so dialogDismiss can close it later; a failure to show is
            // only logged.
            progressDialog = SHCProgressDialog().getInstance()
            progressDialog!!.show(supportFragmentManager, "", true)
        } catch (e: Exception) {
            log.error("$TAG showProgress - ", e)
        }
    }

    /**
     * Safe to call when no dialog was ever shown: a null or already hidden dialog is left alone.
     */
    private fun dialogDismiss() {
        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            log.error("$TAG dialogDismiss - ", e)
        }
    }

    /**
     * Shows msg in a single-button dialog under the alert header; the OK callback does nothing
     * beyond the dialog's own handling.
     */
    override fun showError(msg: String) {
        val shcInformationDialog = SHCInformationDialog()
        shcInformationDialog.showInformationSingleButtonDialog(this,
            resources.getString(R.string.Alert_Header),
            msg,
            false,
            resources.getString(R.string.lbl_OK),
            object : DialogClickCallBacks {
                override fun clickDialogButtonYes() { }
                override fun clickDialogButtonCancel() { }
            }
        )
    }

    companion object {
        /**
         * Package name of the browser tried first when the link in the registration info text is
         * opened.
         */
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
    }

}
