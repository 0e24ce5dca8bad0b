/*
 * Shows the user's registered smartphones in a list and lets the user remove one of them. onCreate
 * finds the RecyclerView, attaches an adapter that holds the shared clientInformationModel list,
 * and starts SmartDeviceInformation, which loads the entries in the background and moves this
 * phone's entry to the top. A removal starts at the confirmation dialog. AccountLoginToAPITask
 * checks the access token, sends this device's details to the remote API, then logs out.
 * removeSuccessDevice reads the JSON reply and, if it reports success, starts
 * RemoveSmartPhoneInfoTask to delete the stored record and reload the list. Each task field keeps
 * the last instance started, and cancelSHCThreading is called on it before a replacement is
 * created.
 */
package com.cydezo.authentication.clientManagement

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.json.ClientInformationModel
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper
import com.google.gson.Gson
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.adapters.ClientManagementAdapter
import com.cydezo.common.adapters.DividerItemDecorator
import com.cydezo.common.sync.Synchronization
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.AccessTokenInterface
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getreqdata
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import java.io.IOException
import java.util.Collections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ClientManagement : BaseActivity(), View.OnClickListener {

    /**
     * Created in initVariables. AccountLoginToAPITask uses it for the token check and for the
     * logout, so it must exist before that task runs.
     */
    private var synchronization: Synchronization? = null
    private var clientManagementAdapter: ClientManagementAdapter? = null
    private var rvClientInfo: RecyclerView? = null
    /**
     * Holds the most recent list-loading task so initSmartDeviceInformation can cancel it before
     * starting another.
     */
    private var smartDeviceInformationShcThreading: SmartDeviceInformation? = null
    private var shcProgressDialog: SHCProgressDialog? = null
    /**
     * Holds the most recent local-removal task so processClientInfoRemoveSmartPhone can cancel it
     * before starting another.
     */
    private var removeSmartPhoneInfoTask: RemoveSmartPhoneInfoTask? = null
    /**
     * Holds the most recent remote-removal task so a second confirmation cancels the earlier one
     * first.
     */
    private var accountLoginToAPITask: AccountLoginToAPITask? = null
    val log: Logger = LoggerFactory.getLogger(ClientManagement::class.java)

    /**
     * The adapter gets this same list in postInitViews. It is cleared and refilled in place, so
     * notifyDataSetChanged is enough for the adapter to see new data. RemoveSmartPhoneInfoTask
     * also passes it to deleteSmartPhoneDetail.
     */
    var clientInformationModel = ArrayList<ClientInformationModel>()
    private lateinit var toolbar: Toolbar

    val TAG = ClientManagement::class.java.simpleName
    private val fileTAG = ClientManagement::class.java.name
    /**
     * initViews must run before postInitViews, which uses rvClientInfo and creates the adapter.
     * The list load starts last because its onPostExecute calls the adapter with !!.
     */
    protected override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.activity_client_management)
        initViews()
        initVariables()
        displayToolbar()
        postInitViews()
        initSmartDeviceInformation("onCreate")
    }

    private fun initVariables() {
        synchronization = Synchronization(applicationContext)
    }

    /**
     * An Otto subscriber that reloads the list when an UpdateClientManagementHistory event is
     * posted. runOnUiThread starts the reload task from the main thread whichever thread posts the
     * event.
     */
    @Subscribe
    fun onSmartPhoneUpdated(smartPhoneDeviceUpdated: UpdateClientManagementHistory) {
        try {
            runOnUiThread { initSmartDeviceInformation("onSmartPhoneUpdated") }
        } catch (e: Exception) {
            log.error(TAG + " onUserDeviceLoginHistoryUpdated error:" + e.message + ", " + e.cause)
        }
    }

    /**
     * Creates one dialog lazily and reuses it. It is shown only when it is neither visible nor
     * added, so overlapping tasks calling this do not show the same instance twice. Any failure is
     * logged with the caller name passed in from.
     */
    private fun showProgressDialog(from: String) {
        if (shcProgressDialog == null) {
            shcProgressDialog = SHCProgressDialog()
        }
        try {
            if (!shcProgressDialog!!.isVisible() && !shcProgressDialog!!.isAdded()) {
                shcProgressDialog!!.setMessage(resources.getString(R.string.login_dialog_desc))
                shcProgressDialog!!.setCancelable(false)
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        } catch (e: Exception) {
            log.error("$TAG $from - error:${e.message}, ${e.cause}")
        }
    }


    /**
     * Cancels any earlier removal task, then starts a new one for deviceId, which may be null.
     */
    private fun processClientInfoRemoveSmartPhone(deviceId: String?) {
        if (removeSmartPhoneInfoTask != null) {
            removeSmartPhoneInfoTask!!.cancelSHCThreading()
        }
        removeSmartPhoneInfoTask = RemoveSmartPhoneInfoTask(deviceId)
        removeSmartPhoneInfoTask!!.execute()
    }

    /**
     * Dismisses only when the dialog exists and is visible or showing, so calling this twice or
     * before any show does nothing. Any exception is logged.
     */
    private fun hideProgressDialog(from: String) {
        try {
            if (shcProgressDialog != null && (shcProgressDialog!!.isVisible() || shcProgressDialog!!.isShowing)) {
                shcProgressDialog!!.dismiss()
            }
        } catch (e: Exception) {
            log.error("$TAG $from - error:${e.message}, ${e.cause}")
        }
    }

    /**
     * Posts showError to the UI thread so background code and token callbacks can report errors
     * through it.
     */
    fun showAlert(message: String) {
        runOnUiThread { showError(message) }
    }


    inner class SmartDeviceInformation :
        SHCThreading<Boolean, Void, ArrayList<ClientInformationModel>>() {
        /**
         * Runs off the main thread. The Boolean parameters are ignored.
         */
        override fun doInBackground(vararg params: Boolean?): ArrayList<ClientInformationModel> {
            val manager = ClientManagementDataHelper()
            return manager.getSmartphoneInformation()
        }

        override fun onPreExecute() {}
        /**
         * Clears the shared list first so entries from an earlier load are not repeated.
         */
        override fun onPostExecute(result: ArrayList<ClientInformationModel>) {
            if (clientInformationModel.size > 0) {
                clientInformationModel.clear()
            }
            if (result.size > 0) {
                // Move this phone's entry to the top of the list
                var i = 0
                val n: Int = result.size
                // Only the first entry whose hardware model matches this phone's "brand model"
                // string, ignoring case, is moved. For [A, B, C] with B matching, swapping
                // positions 1 and 0 gives [B, A, C]. The old first entry takes the matched slot,
                // so the rest of the order is not kept.
                while (i < n) {
                    if (result[i].getClientHardwareModel().equals(Build.BRAND + " " + Build.MODEL, ignoreCase = true)) {
                        Collections.swap(result, i, 0)
                        break
                    }
                    i++
                }
                clientInformationModel.addAll(result)
            } else {
                log.debug("$TAG : SmartDeviceInformation: NO DATA AVAILABLE")
            }
            // Throws if postInitViews has not created the adapter.
            clientManagementAdapter!!.notifyDataSetChanged()
        }
    }

    inner class RemoveSmartPhoneInfoTask(var deleteItemDeviceId: String?) :
        SHCThreading<Void, Void, Boolean>() {
        /**
         * Any exception becomes false, which makes onPostExecute show the failure alert instead of
         * reloading.
         */
        override fun doInBackground(vararg params: Void): Boolean {
            return try {
                log.info("$TAG RemoveSmartPhoneInfoTask info start")
                val removeSmartPhoneM = ClientManagementDataHelper()
                removeSmartPhoneM.deleteSmartPhoneDetail(
                    applicationContext,
                    Constants.USER_ID,
                    clientInformationModel,
                    deleteItemDeviceId
                )
            } catch (e: Exception) {
                log.error(TAG + " RemoveSmartPhoneInfoTask - Error: " + e.message + ", " + e.cause)
                false
            }
        }

        override fun onPreExecute() {
            showProgressDialog("RemoveSmartPhoneInfoTask - onPreExecute")
        }

        /**
         * On success the list is reloaded from storage. On failure a generic server error is
         * shown. The progress dialog is hidden in both cases.
         */
        public override fun onPostExecute(result: Boolean) {
            log.info("$TAG RemoveSmartPhoneInfoTask info end - result:$result")
            if (result) {
                initSmartDeviceInformation("RemoveSmartPhoneInfoTask")
            } else {
                val message =
                    resources.getString(R.string.ServerRequest_Msg_Failed)
                showAlert(message)
            }
            hideProgressDialog("RemoveSmartPhoneInfoTask - onPostExecute")
        }
    }

    /**
     * Shows a Yes/No dialog. Yes cancels any earlier remote-removal task and starts a new one for
     * this entry. No only logs.
     */
    fun showDeleteClientListAlert(smartphoneInformation: ClientInformationModel) {
        val shcInformationDialog = SHCInformationDialog()
        shcInformationDialog.showInformationDoubleButtonDialog(this, resources.getString(R.string.Confirm_Delete_Title), getString(R.string.lbl_delete_clientManagement), false, Enumeration.getDialogButton.doubleButtonDialog.value, resources.getString(R.string.btn_Yes), getString(R.string.btn_No), object : DialogClickCallBacks {
            override fun clickDialogButtonYes() {
                log.debug("$fileTAG Delete Smartphone click confirmation dialog", "Yes button click")
                if (accountLoginToAPITask != null) {
                    accountLoginToAPITask!!.cancelSHCThreading()
                }
                accountLoginToAPITask = AccountLoginToAPITask(smartphoneInformation)
                accountLoginToAPITask!!.execute()
            }

            override fun clickDialogButtonCancel() {
                log.debug("$fileTAG Cancel the remove smartphone operation", " No button click")
            }
        })
    }

    /**
     * onPostExecute does not look at the returned enum. It decides by isUserValid alone.
     */
    inner class AccountLoginToAPITask(smartphoneInformation: ClientInformationModel) : SHCThreading<Void, Void, Enumeration.DeleteAccountResponse>() {
        /**
         * Set to true only inside onUserValid, and only after the token has been read. It controls
         * both the logout in finally and the call to removeSuccessDevice.
         */
        var isUserValid = false
        var responseData: String = ""
        var smartphoneInformation = ClientInformationModel()
        /**
         * Stays ErrorSendMail unless an exception changes it to SYNCHRONIZATION_UNSUCCESSFUL.
         */
        var deleteAccountResponse = Enumeration.DeleteAccountResponse.ErrorSendMail
        /**
         * Raw API reply. It stays empty when the call throws IOException or returns null.
         */
        var removedeviceResponse = ""
        var currentAccessToken: String = ""

        init {
            this.smartphoneInformation = smartphoneInformation
        }

        override fun onPreExecute() {
            log.debug("AccountLoginToAPITask Initiated")
            try {
                showProgressDialog("AccountLoginToAPITask - onPreExecute")
            } catch (e: Exception) {
                log.error("$TAG : AccountLoginToAPITask - onPreExecute() - $e")
            }
        }

        /**
         * The dialog is hidden first. Invalid, locked, deleted or unverified users were already
         * alerted by the token callbacks, so nothing more happens here for them.
         */
        override fun onPostExecute(result: Enumeration.DeleteAccountResponse) {
            hideProgressDialog("AccountDeleteTask - onPostExecute")
            if (isUserValid) {
                removeSuccessDevice(removedeviceResponse, smartphoneInformation)
            }
        }

        /**
         * The finally block reads isUserValid and currentAccessToken right after
         * checkUserAccessToken returns. The logout therefore runs only if onUserValid had already
         * run by then.
         */
        override fun doInBackground(vararg params: Void?): Enumeration.DeleteAccountResponse {
            try {
                synchronization!!.checkUserAccessToken(object : AccessTokenInterface {
                    override fun onUserValid(token: AccessToken?) {
                        try {
                            // If token is null, !! throws before isUserValid is set. The catch
                            // below marks the result SYNCHRONIZATION_UNSUCCESSFUL, and no removal
                            // or logout follows.
                            currentAccessToken =
                                token!!.accessToken
                            isUserValid = true
                            try {
                                // Only the deviceId comes from the entry being removed. The UUID,
                                // API level, model and name describe the phone running the app.
                                val deviceId =
                                    smartphoneInformation.deviceId
                                val androidUuid =
                                    ApplicationMgmt.checkAndGetAndroidUUID()
                                val sdkApiLevel =
                                    Build.VERSION.SDK_INT.toString()
                                val deviceModel =
                                    Build.BRAND + " " + Build.MODEL
                                val deviceOS = "Android"
                                val deviceName =
                                    Settings.Global.getString(
                                        this@ClientManagement.applicationContext.contentResolver,
                                        Settings.Global.DEVICE_NAME
                                    )
                                // orEmpty turns a null reply into "", which removeSuccessDevice
                                // ignores.
                                removedeviceResponse = ApiHelper.makeAPiCall(
                                    getreqdata(
                                        deviceId, androidUuid, sdkApiLevel,
                                        deviceModel, deviceOS, deviceName
                                    ),
                                    currentAccessToken
                                ).orEmpty()
                            } catch (e: IOException) {
                                // Only logged. isUserValid is already true, so removeSuccessDevice
                                // still runs with an empty reply and does nothing.
                                log.error("$TAG: AccountLoginToAPITask - IOException occurred$e")
                            }
                        } catch (e: Exception) {
                            log.error(TAG + " AccountLoginToAPITask " + Log.getStackTraceString(e))
                            deleteAccountResponse = Enumeration.DeleteAccountResponse.SYNCHRONIZATION_UNSUCCESSFUL
                        }}

                    // Each non-valid token outcome shows the same generic failure message through
                    // showAlert.
                    override fun onUserInvalid() {
                        val message = resources.getString(R.string.ServerRequest_Msg_Failed)
                        showAlert(message)
                    }

                    override fun onUserDeleted() {
                        val message = resources.getString(R.string.ServerRequest_Msg_Failed)
                        showAlert(message)
                    }

                    override fun onUserLocked() {
                        val message = resources.getString(R.string.ServerRequest_Msg_Failed)
                        showAlert(message)
                    }

                    override fun onUserDeviceNotVerified() {
                        val message = resources.getString(R.string.ServerRequest_Msg_Failed)
                        showAlert(message)
                    }

                    override fun onUnknownError(token: AccessToken?) {
                        val message = resources.getString(R.string.ServerRequest_Msg_Failed)
                        showAlert(message)
                    }

                    override fun onUnknownError(errorcode: Int) {
                        val message = resources.getString(R.string.ServerRequest_Msg_Failed)
                        showAlert(message)
                    }
                },TAG)
            } catch (e: Exception) {
                log.error(TAG + " AccountLoginToAPITask " + Log.getStackTraceString(e))
                deleteAccountResponse = Enumeration.DeleteAccountResponse.SYNCHRONIZATION_UNSUCCESSFUL
            }
            finally {
                if (isUserValid) {
                    // Logs out the token that onUserValid obtained. A failure here is logged and
                    // does not change the result.
                    try {
                        // Log out of the API with the access token
                        log.info("$TAG AccountLoginToAPITask Expired Access Token: Success")
                        synchronization!!.doLogoutFromApi(currentAccessToken)
                    } catch (e: Exception) {
                        log.error(TAG + " AccountLoginToAPITask Expired Access Token error:" + e.message)
                    }
                }
            }
            return deleteAccountResponse
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. A null or empty reply is ignored. Otherwise the
     * reply is parsed as JSON.
     */
    private fun removeSuccessDevice(
        result: String?,
        smartphoneInformation: ClientInformationModel
    ) {
        val gson = Gson()
        if (shcProgressDialog!!.isVisible()) {
            shcProgressDialog!!.dismiss()
        }
        if (result!=null && result.length!=0) {
            val removeDeviceResponse: RemoveDeviceResponse =
                gson.fromJson(result, RemoveDeviceResponse::class.java)
            // The String? equals extension accepts null, so a missing field counts as failure and
            // shows the error. Only "true" in any letter case goes on to delete the local record.
            if (removeDeviceResponse.isDeviceRemoved().equals("true", ignoreCase = true)) {
                processClientInfoRemoveSmartPhone(smartphoneInformation.deviceId)
            } else {
                showError(getString(R.string.ServerRequest_Msg_Failed))
            }
        }
    }

    /**
     * Gson fills the private field by reflection, so the reply's JSON key must match the field
     * name isDeviceRemoved.
     */
    private class RemoveDeviceResponse {
        private var isDeviceRemoved: String? = null
        fun isDeviceRemoved(): String? {
            return isDeviceRemoved
        }

        fun setDeviceRemoved(isDeviceRemoved: String?) {
            this.isDeviceRemoved = isDeviceRemoved
        }
    }

    /**
     * The activity is registered as a click listener type, but this handler does nothing.
     */
    override fun onClick(v: View) {}
    fun initViews() {
        rvClientInfo = findViewById(R.id.rvClientInfo)
    }

    /**
     * postInitViews needs initViews first. The !! on the divider drawable throws if the resource
     * cannot be loaded.
     */
    private fun postInitViews() {
        rvClientInfo!!.setLayoutManager(LinearLayoutManager(applicationContext))
        rvClientInfo!!.addItemDecoration(
            DividerItemDecorator(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.common_devider_line
                )!!
            )
        )

        clientManagementAdapter = ClientManagementAdapter(this, clientInformationModel)
        rvClientInfo!!.setAdapter(clientManagementAdapter)
    }

    /**
     * Cancels any running load before starting a new one, so two loads are not started one after
     * another. Errors are logged with the caller name in from.
     */
    private fun initSmartDeviceInformation(from: String) {
        try {
            if (smartDeviceInformationShcThreading != null) {
                smartDeviceInformationShcThreading!!.cancelSHCThreading()
            }
            smartDeviceInformationShcThreading = SmartDeviceInformation()
            smartDeviceInformationShcThreading!!.execute()
        } catch (e: Exception) {
            log.error("$TAG $from smartphoneManagement error:${e.message}, ${e.cause}")
        }
    }


    /**
     * Only the back button has an action. It calls clickBackPress, while save and info do nothing.
     */
    private fun displayToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val toolbarManagement = ToolbarManagement(this)
        val toolbarTitle = resources.getString(R.string.account_lbl_clinetManagement)
        toolbarManagement.showToolbar(this, toolbar, true, true, true, toolbarTitle, false, false, object : ToolBarClickCallBack {
            override fun clickBackButton() {
                clickBackPress()
            }

            override fun clickSaveButton() {}
            override fun clickInfoButton() {}
        })
    }

    /**
     * Registration here is paired with unregistration in onPause, so it happens only while the
     * activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        BleApi.registerForNotifications(this)
    }

    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }
}
