/*
 * Shows a data-privacy consent dialog. Its HTML text is read from the local LegalInformation table
 * on a background task and rendered in a web view. Accepting routes by the "isComingFrom"
 * argument: it opens the registration or profile screen, or posts result_code 1 under
 * "gdpr_result" to the parent activity's fragment manager. Declining calls dismiss, which for
 * login-related origins shows a warning alert. That alert either returns (logging out logged-in
 * users) or deletes the profile, locally for guests or through a login-then-remove API sequence,
 * and both paths report result_code 2. The static parentContext and the global Constants user
 * fields are shared with the rest of the app and are reset here.
 */
package com.cydezo.common.utility.extendedControls

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.cydezo.appLaunch.WelcomeScreenNew
import com.cydezo.application.ApplicationMgmt
import com.cydezo.authentication.registration.RegistrationScreen
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.webService.getDataPrivacyReqData
import com.cydezo.common.utility.webService.getJsonDataForLoginToApi
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.deviceClass.dashboard.SHCActivity
import com.cydezo.user.ProfileUpdateScreen

import de.elmetix.healthcoach.R

import net.zetetic.database.sqlcipher.SQLiteDatabase

import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Listens to clicks on its own two buttons. Callers obtain an instance through
 * setGDPRDialogContext and must attach an arguments Bundle before showing it.
 */
class GDPRDialog : DialogFragment(), View.OnClickListener {

    private lateinit var btnConsentAccept: SHCButton
    private lateinit var btnConsentDecline: SHCButton
    private lateinit var webViewDataPrivacy: WebViews
    /**
     * Assigned only in showError; the error dialog's OK button dismisses whatever alert this field
     * holds when clicked.
     */
    private lateinit var alertDialog: AlertDialog
    private lateinit var userDataHelper: UserDataHelper
    /**
     * The dialog built in onCreateDialog; it stays null until the framework calls that method.
     */
    private var dialogs: Dialog? = null
    private lateinit var commonDataHelper: CommonDataHelper
    private lateinit var deviceClassSharedPreferences: SharedPreferences
    private lateinit var synchronizationPreferences: SHCSecurePreferences
    /**
     * Loaded from and written back to the secure preferences by PerformDeleteUserAPITask, then
     * sent with the user-remove request.
     */
    private var currentAccessToken = ""
    private val log: Logger = LoggerFactory.getLogger(GDPRDialog::class.java)
    private var isRequiredToShowTitle: Boolean = true
    /**
     * Read from the "isComingFrom" argument. onClick and dismiss compare it against
     * "Registration", "Login", "LoggedInUser", "LoggedInGuestUser" and "ContWithoutGuest"; any
     * other value makes Accept do nothing.
     */
    private var isComingFrom: String? = null
    /**
     * Checked by show before adding the fragment and reset to false in onDismiss.
     */
    var isShowing: Boolean = false
    /**
     * Created lazily on the first delete API call and reused on later calls.
     */
    private var progressDialog: SHCProgressDialog? = null

    companion object {
        private const val TAG = "DataPrivacyActivity"
        /**
         * Static, so it is shared by every instance and outlives any single dialog; onCreateDialog
         * may overwrite it with the hosting activity.
         */
        var parentContext: SHCActivity? = null
        /**
         * Only records the activity and returns a fresh instance. requireArguments in
         * onCreateDialog throws IllegalStateException unless the caller also sets arguments.
         */
        fun setGDPRDialogContext(parentContext: SHCActivity): GDPRDialog {
            this.parentContext = parentContext
            return GDPRDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds a plain titleless Dialog rather than an AlertDialog, so the layout supplies the
        // text and buttons. The window is full width with height wrapping the content.
        dialogs = Dialog(requireActivity(), R.style.CustomDialog)
        dialogs?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogs?.setContentView(R.layout.gdpr_consent_layout)
        dialogs?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // The !! assertions require these three ids to exist in gdpr_consent_layout; a missing
        // view fails here with a NullPointerException.
        webViewDataPrivacy = dialogs?.findViewById(R.id.webViewDataPrivacy)!!
        btnConsentAccept = dialogs?.findViewById(R.id.btnConsentAccept)!!
        btnConsentDecline = dialogs?.findViewById(R.id.btnConsentDecline)!!

        //parentContext can also be null
        if (parentContext == null || requireActivity() is SHCActivity) {
            // Runs when no context was set or the host is an SHCActivity. In the first case a host
            // of any other type makes this cast throw ClassCastException.
            parentContext = requireActivity() as SHCActivity
        }
        // Must be set before the dialog is created; otherwise requireArguments throws.
        isComingFrom = requireArguments().getString("isComingFrom")
        userDataHelper = UserDataHelper()
        commonDataHelper = CommonDataHelper(requireActivity())
        deviceClassSharedPreferences = parentContext!!.getSharedPreferences("DevicePreference", Context.MODE_PRIVATE)
        // Per-user access tokens and sync intervals live in this secure store, keyed by USER_ID.
        synchronizationPreferences = SHCSecurePreferences(parentContext, "Synchronization", "WmTfYa?anLG", true)
        listener()
        // Starts the database read; the web view stays empty until onPostExecute fills it.
        BindGdprData().execute()
        return dialogs!!
    }

    private fun listener() {
        btnConsentAccept.setOnClickListener(this)
        btnConsentDecline.setOnClickListener(this)
    }

    /**
     * Wrapping super.onDismiss means an exception from the framework is only logged, and isShowing
     * is still reset so the dialog can be shown again.
     */
    override fun onDismiss(dialog: DialogInterface) {
        try {
            super.onDismiss(dialog)
        } catch (e: Exception) {
            Log.e(TAG, "onDismiss", e)
        }
        isShowing = false
    }

    /**
     * The guard avoids adding the same fragment twice, which FragmentManager rejects with an
     * exception.
     */
    fun show(childFragmentManager: FragmentManager, tag: String, isRequiredToShowTitle: Boolean) {
        this.isRequiredToShowTitle = isRequiredToShowTitle
        if (!isShowing && !isAdded && !isVisible) {
            show(childFragmentManager, tag)
        }
    }

    /**
     * Only explicit dismiss() calls, such as the Decline button, reach this override. Back-press
     * or outside-touch cancellation goes through onDismiss, so no warning appears in those cases.
     */
    override fun dismiss() {
        super.dismiss()
        if (isComingFrom == "Login" || isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
            showWarningPopupToUser()
        }
    }

    private inner class BindGdprData : SHCThreading<Void, Void, String>() {
        override fun onPreExecute() {
        }

        /**
         * Selects the newest non-deleted GDPR row whose Culture matches Constants.LANGUAGE
         * case-insensitively, since both sides are lowercased. For example, LANGUAGE "de-DE"
         * becomes "de-de" and matches a stored "DE-de". The limit "1" means the loop appends at
         * most one row. With no match the result is "", and the web view renders blank.
         */
        override fun doInBackground(vararg params: Void?): String {
            val output = arrayOf("Info")
            val db: SQLiteDatabase
            var result = ""
            db = DatabaseManager.getInstance().openDatabase()
            val cursor = db.query(
                "LegalInformation",
                output,
                "Lower(Culture)=? AND Type=? AND IsDeleted=?",
                arrayOf(
                    Constants.LANGUAGE.lowercase(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.centralLocale),
                    "GDPR",
                    "0"
                ),
                null,
                null,
                "CreatedDate DESC",
                "1"
            )

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    // Only "Info" is selected, so getColumnIndex finds it at index 0.
                    result += cursor.getString(cursor.getColumnIndex("Info"))
                    cursor.moveToNext()
                }
                cursor.close()
            }
            // Paired with openDatabase above; it runs whether or not the cursor returned rows.
            DatabaseManager.getInstance().closeDatabase()
            return result
        }

        override fun onPostExecute(result: String) {
            // A null base URL means the HTML is loaded inline with no origin for relative links.
            webViewDataPrivacy.loadDataWithBaseURL(null, result, "text/html", "utf-8", null)
            webViewDataPrivacy.setBackgroundColor(Color.TRANSPARENT)
            webViewDataPrivacy.setLayerType(View.LAYER_TYPE_SOFTWARE,null)
        }
    }

    /**
     * Runs the local guest deletion off the main thread, then tells the parent activity the flow
     * ended with result_code 2.
     */
    private inner class DeletionTask : SHCThreading<Int?, Void?, Int?>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Int?): Int {
            deletionTask()
            return 0
        }

        override fun onPostExecute(result: Int?) {
            val bundle = Bundle()
            bundle.putInt("result_code", 2)
            parentContext!!.supportFragmentManager.setFragmentResult("gdpr_result", bundle)
        }
    }

    /**
     * Deletes the stored user when USER_ID is positive, then clears the global session fields and
     * resets device-class preferences. It is called from worker threads (DeletionTask and
     * PerformDeleteUserAPITask), so the blocking commit below is acceptable here.
     */
    fun deletionTask() {
        if (Constants.USER_ID > 0) {
            userDataHelper.deleteUser(Constants.USER_ID, parentContext)
        }
        Constants.USER_ID = 0
        Constants.PASSWORD = ""
        Constants.FIRST_NAME = ""
        Constants.LAST_NAME = ""
        Constants.EMAIL_ID = ""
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
        Constants.BM75DeviceConfiguration = null
        Constants.SBM67DeviceConfiguration = null
        Constants.SBM37DeviceConfiguration = null
        Constants.SBC53DeviceConfiguration = null
        Constants.GL50DeviceConfiguration = null
        Constants.BF800DeviceConfiguration = null
        // Nulling and then reassigning leaves a fresh empty object; the same applies to
        // currentBF800User and the activity settings below.
        Constants.BF800DeviceConfiguration = DeviceClientRelationship()
        Constants.currentBm75User = null
        Constants.currentSBM67User = null
        Constants.currentSBM37User = null
        Constants.currentSBC53User = null
        Constants.currentBF800User = null
        Constants.currentBF800User = DeviceClientDetails()
        Constants.currentUserActivitySensorSettings = null
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()

        val deviceClassList = commonDataHelper.deviceClasses

        //Set Device class Sort Order
        val editor: SharedPreferences.Editor = deviceClassSharedPreferences.edit()
        // Marks every device class returned by commonDataHelper as enabled again.
        for (deviceClass in deviceClassList) {
            editor.putBoolean(deviceClass, true)
        }
        // Restores the default sort order: keys "0" to "4" map to positions 1 to 5, stored in the
        // same DevicePreference file as the flags above.
        editor.putInt("0", 1)
        editor.putInt("1", 2)
        editor.putInt("2", 3)
        editor.putInt("3", 4)
        editor.putInt("4", 5)
        editor.commit()
    }

    /**
     * Marks the current user inactive, resets session fields and format settings to defaults,
     * opens the welcome screen and closes the tabbed activity. Unlike deletionTask, it leaves the
     * user row, FINAL_IDENTIFIER and device-class preferences intact.
     */
    private fun logoutUser() {
        // Must run before USER_ID is cleared, because its query and update filter on the current
        // USER_ID.
        updateActiveUser()
        // Logout User

        Constants.USER_ID = 0
        Constants.PASSWORD = ""
        Constants.FIRST_NAME = ""
        Constants.LAST_NAME = ""
        Constants.EMAIL_ID = ""
        Constants.DOB = ""
        Constants.HeightCM = 0
        Constants.HeightFeet = 0
        Constants.HeightInch = 0
        Constants.IS_CLOUD = false
        Constants.IS_GUEST = false
        Constants.Gender = 0
        Constants.BiologicalGender = 0
        Constants.APP_DEVICE_ID = null
        //Init with default values
        com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = "MM.dd.yyyy"
        // Called after DATE_FORMAT changes so the shared formatter picks up the reset pattern.
        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.updateDateFormatter()
        com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
        Constants.METRIC_FORMAT = "Imperial"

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
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
        Constants.currentDeviceId = 0

        Constants.isBluetoothDevicesAdded = false
        Constants.isNfcDevicesAdded = false

        parentContext!!.startActivity(Intent(parentContext, WelcomeScreenNew::class.java))
        ApplicationMgmt.closeTabbedActivity()
    }

    /**
     * Sets IsLastActive to false on the User row matching USER_ID, if one exists. The returned
     * value is always 0.
     */
    private fun updateActiveUser(): Long {
        val lastUpdatedUserId: Long
        val db: SQLiteDatabase
        lastUpdatedUserId = 0
        db = DatabaseManager.getInstance().openDatabase()

        val cursor =
            db.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null)
        if (cursor != null) {
            if (cursor.count != 0 && cursor.moveToFirst()) {
                val updateValues = ContentValues()
                updateValues.put("IsLastActive", false)
                db.update("User", updateValues, "UserId=" + Constants.USER_ID, null)
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
        return lastUpdatedUserId
    }

    /**
     * Returns 3 once the server confirms removal. It returns 4 otherwise, including an invalid
     * login status, a null or negative reply, or any exception caught below.
     */
    private inner class PerformDeleteUserAPITask : SHCThreading<Void, Void, Int>() {
        override fun onPreExecute() {
            if (progressDialog == null) {
                progressDialog = SHCProgressDialog()
            }
            progressDialog?.apply {
                // The progress dialog is made non-cancelable so the user cannot leave while the
                // network calls run.
                setMessage(parentContext!!.resources.getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
                setCancelable(false)
                show(parentContext!!.supportFragmentManager, TAG, true)
            }
        }

        override fun doInBackground(vararg params: Void?): Int {
            var returnStr = 4
            try {
                // The cached token is sent to the login API, which validates or replaces it before
                // the remove call.
                currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID)
                var jsonReq = getJsonDataForLoginToApi(
                    parentContext,
                    currentAccessToken,
                    Constants.FINAL_IDENTIFIER
                )
                var response = ApiHelper.makeAPiCall(jsonReq, ApiHelper.ApiUrl.LOGIN_TO_API, parentContext)
                val tAccessToken = Gson().fromJson(response, AccessToken::class.java)
                // Any status other than "Valid" skips the remove request and leaves the result at
                // 4.
                if (tAccessToken.userStatus == "Valid") {
                    if (currentAccessToken != tAccessToken.accessToken) {
                        synchronizationPreferences.putString("AccessToken_" + Constants.USER_ID, tAccessToken.accessToken)
                        currentAccessToken = tAccessToken.accessToken
                    }
                    // The sync interval is stored on every valid login, even when the token is
                    // unchanged.
                    synchronizationPreferences.putInt("SyncIntervalTime_" + Constants.USER_ID, tAccessToken.syncIntervalTime)

                    response = ApiHelper.makeAPiCall(getDataPrivacyReqData(), ApiHelper.ApiUrl.USER_REMOVE.value,
                        currentAccessToken,
                        0,
                        false, "POST"
                    )
                    if (response != null) {
                        val json = JSONObject(response)
                        // getBoolean throws JSONException when "isUserRemoved" is absent; the
                        // catch below turns that into result 4.
                        if (json.getBoolean("isUserRemoved")) {
                            // Local data is wiped here only for the "LoggedInUser" and "Login"
                            // origins; other origins get only the server-side removal.
                            if (isComingFrom == "LoggedInUser" || isComingFrom == "Login") {
                                //Clean up local storage
                                deletionTask()
                            }
                            returnStr = 3
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "PerformDeleteUserAPITask", e)
                log.error("PerformDeleteUserAPITask - ", e)
            }
            return returnStr
        }

        override fun onPostExecute(result: Int) {
            // progressDialog was created in onPreExecute, so the !! always finds it.
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            // doInBackground only ever returns 3 or 4, so these two branches cover every outcome.
            when (result) {
                3 -> {
                    val bundle = Bundle()
                    bundle.putInt("result_code", 2)
                    parentContext!!.supportFragmentManager.setFragmentResult("gdpr_result", bundle)
                }
                4 -> {
                    showError(
                        parentContext!!.resources
                            .getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed)
                    )
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnConsentAccept -> {
                if (isComingFrom != null) {
                    if (isComingFrom == "Registration") {
                        // Launches registration from the fragment; the consent dialog itself is
                        // not dismissed on this path.
                        startActivity(Intent(parentContext, RegistrationScreen::class.java))
                    } else if (isComingFrom == "Login" || isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
                        val bundle = Bundle()
                        bundle.putInt("result_code", 1)
                        parentContext!!.supportFragmentManager.setFragmentResult("gdpr_result", bundle)
                    } else if (isComingFrom == "ContWithoutGuest") {
                        val intent = Intent(parentContext, ProfileUpdateScreen::class.java)
                        intent.putExtra("From", "DataPrivacyActivity")
                        startActivity(intent)
                    }
                }
            }
            R.id.btnConsentDecline -> {
                // Goes through the dismiss override, which shows the warning alert for
                // login-related origins.
                dismiss()
            }
        }
    }

    private fun openWelcomeScreen() {
        val intent = Intent(parentContext, WelcomeScreenNew::class.java)
        startActivity(intent)
    }

    /**
     * Offers two choices. The positive button logs out the logged-in origins and reports
     * result_code 2. The negative button deletes the profile: guests locally through DeletionTask,
     * other users through the API, which requires connectivity.
     */
    private fun showWarningPopupToUser() {
        if (isComingFrom == "Login" || isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
            if (parentContext != null) {
                val alertDialogBuilder = AlertDialog.Builder(parentContext, R.style.AlertDialogTheme)
                alertDialogBuilder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
                alertDialogBuilder
                    .setMessage(com.dalnenor.bleapi.R.string.data_privacy_warningmsg)
                    .setCancelable(false)
                    .setPositiveButton(
                        com.dalnenor.bleapi.R.string.Btn_Cancel
                    ) { dialog, _ ->
                        if (isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
                            // Logout User
                            logoutUser()
                        }
                        // The "Login" origin reaches this point without logging out; it only
                        // receives result_code 2.
                        val bundle = Bundle()
                        bundle.putInt("result_code", 2)
                        parentContext!!.supportFragmentManager.setFragmentResult("gdpr_result", bundle)
                        dialog.dismiss()
                    }.setNegativeButton(com.dalnenor.bleapi.R.string.profile_btn_delete) { dialog, _ ->
                       dialog.dismiss()
                        //Delete Guest Profile
                        if (Constants.IS_GUEST) {
                            // Guests have no server account in this flow, so only the local data
                            // is removed.
                            DeletionTask().execute()
                        } else {
                            if (haveInternet()) {
                                PerformDeleteUserAPITask().execute()
                            } else {
                                showError(
                                    parentContext!!.resources.getString(com.dalnenor.bleapi.R.string.Warning_NoInternet)
                                )
                            }
                        }
                    }
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } else {
                openWelcomeScreen()
            }
        }
    }

    /**
     * Reports true exactly when Utility.isInternetTobeUsedForAppUpgrade does for the parent
     * activity.
     */
    fun haveInternet(): Boolean {
        /* Flag to check internet availability */
        var checkInternet = false
        if (Utility.isInternetTobeUsedForAppUpgrade(parentContext)) checkInternet = true
        return checkInternet
    }

    /**
     * Builds an alert showing msg with an OK button.
     */
    fun showError(msg: String) {
        val alertDialogBuilder = AlertDialog.Builder(parentContext, R.style.AlertDialogTheme)
        alertDialogBuilder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
        alertDialogBuilder.setMessage(msg)
        alertDialogBuilder.setNeutralButton(
            parentContext!!.getResources().getString(com.dalnenor.bleapi.R.string.Ok)
        ) { _, _ ->
            alertDialog.dismiss()
        }

        /* display the alert dialog to user */
        alertDialog = alertDialogBuilder.create()
        // The OK lambda reads the alertDialog field at click time, so it dismisses whichever error
        // alert was created most recently.
        alertDialog.show()
    }
}
