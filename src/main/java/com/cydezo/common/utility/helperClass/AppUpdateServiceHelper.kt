/*
 * Checks a server for an available app update as soon as the helper is created and shows an
 * information dialog when the server's reply asks for one. Construction starts one of two
 * background tasks. A guest task calls the update endpoint with no token. A signed-in task first
 * validates the user's access token through Synchronization, then calls the endpoint with that
 * token. Both tasks show a shared progress dialog before running, hide it afterwards and pass
 * their result to handleUpdateResponse, which parses the reply's JSON into AppUpdateResponse;
 * token failures are shown as alert dialogs posted to the UI thread.
 */
package com.cydezo.common.utility.helperClass

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.google.gson.Gson
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.sync.Synchronization
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.AppUpdateInfoDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.helperClass.callbacks.AccessTokenInterface
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.webService.ApiHelper
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory

/**
 * The activity supplies resources, dialogs and layout inflation, is passed to the API call and is
 * used for logout.
 */
class AppUpdateServiceHelper(internal val contextActivity: Activity) {

    /**
     * Handed to Utilities().userLogout when the server reports the device as not verified.
     */
    internal var synchronizationPreferences: SHCSecurePreferences
    /**
     * Created lazily by showProgressDialog and shared by both tasks, so one dialog instance serves
     * every check.
     */
    private var shcProgressDialog: SHCProgressDialog? = null
    private var infoDialogAppUpdateAvailable: AppUpdateInfoDialog? = null
    /**
     * The last task started for each mode is kept here so a later check can pass it to
     * cancelSHCThreading before replacing it.
     */
    private var cloudUserValidationForAppUpdate: CloudUserValidationForAppUpdate? = null
    private var cloudUserValidationForAppUpdateGuest: CloudUserValidationForAppUpdateGuest? = null

    private val synchronization = Synchronization(contextActivity)

    init {
        // The check starts from construction itself, so creating the helper is all a caller needs
        // to do.
        checkForAppUpdate(contextActivity)
        synchronizationPreferences = SHCSecurePreferences(
            contextActivity, "Synchronization",
            "WmTfYa?anLG", true
        )
    }

    /**
     * Constants.IS_GUEST picks the path: guests skip token validation entirely. An exception while
     * building or starting a task is only logged, so no progress or update dialog appears.
     */
    private fun checkForAppUpdate(context: Context) {
        try {
            if (Constants.IS_GUEST) {
                cancelSHCThreading(cloudUserValidationForAppUpdateGuest)
                cloudUserValidationForAppUpdateGuest = CloudUserValidationForAppUpdateGuest()
                cloudUserValidationForAppUpdateGuest!!.execute()
            } else {
                cancelSHCThreading(cloudUserValidationForAppUpdate)
                // Device id, language and version number are read once here and fixed for this
                // task's run.
                cloudUserValidationForAppUpdate = CloudUserValidationForAppUpdate(
                    ApplicationMgmt.checkAndGetAndroidUUID(),
                    Constants.LANGUAGE, Constants.APP_VERSION_Nr
                )
                cloudUserValidationForAppUpdate!!.execute()
            }
        } catch (e: Exception) {
            log.error(AppUpdateServiceHelper.TAG + " : checkForAppUpdate :: Exception : " + e)
        }

    }

    internal inner class CloudUserValidationForAppUpdate(
        var deviceId: String,
        var culture: String, var versionNumber: Int
    ) : SHCThreading<Void, Void, Enumeration.AppUpdateResponse>() {

        /**
         * Starts as ErrorFetchingUpdate and keeps that value unless onUserValid's API call assigns
         * one. For example, a locked user gets an alert and the task still returns
         * ErrorFetchingUpdate to onPostExecute.
         */
        var appUpdateResponse: Enumeration.AppUpdateResponse = Enumeration.AppUpdateResponse.ErrorFetchingUpdate
        /**
         * Set only by onUserValid; the finally block reads both to decide whether to log the token
         * out.
         */
        var currentAccessToken: String? = null
        var isUserValid: Boolean = false

        override fun onPreExecute() {
            log.debug("CloudUserValidationForAppUpdate Initiated")
            try {
                showProgressDialog("CloudUserValidationForAppUpdate - onPreExecute")
            } catch (e: Exception) {
                log.error(AppUpdateServiceHelper.TAG + " : CloudUserValidationForAppUpdate - onPreExecute() - " + e)
            }
        }

        override fun doInBackground(vararg params: Void): Enumeration.AppUpdateResponse {
            try {
                // The outcome arrives through the callbacks below; only onUserValid calls the
                // update endpoint, and the other callbacks report or log out instead.
                synchronization.checkUserAccessToken(
                    object : AccessTokenInterface {
                        override fun onUserValid(accessToken: AccessToken?) {
                            try {
                                // A null token throws here before isUserValid becomes true, so the
                                // outer catch records ErrorFetchingUpdate and no logout follows.
                                currentAccessToken = accessToken!!.accessToken
                                isUserValid = true
                                try {
                                    // A null reply becomes ErrorFetchingUpdate; if the call
                                    // throws, the inner catch only logs, so the field keeps its
                                    // earlier value.
                                    appUpdateResponse = ApiHelper.checkForAppUpdate(
                                        ApiHelper.ApiUrl.APP_UPDATE_AVAILABLE.value,
                                        deviceId,
                                        culture,
                                            versionNumber,
                                        contextActivity,
                                            currentAccessToken
                                    ) ?: Enumeration.AppUpdateResponse.ErrorFetchingUpdate
                                } catch (e: Exception) {
                                    log.error("Error calling API: - APP_UPDATE_AVAILABLE" + e)
                                }

                            } catch (e: Exception) {
                                log.error(AppUpdateServiceHelper.TAG + " CloudUserValidationForAppUpdate " + Log.getStackTraceString(e))
                                appUpdateResponse = Enumeration.AppUpdateResponse.ErrorFetchingUpdate
                            }

                        }

                        override fun onUserInvalid() {
                            // Goes through showAlert, which posts the dialog with runOnUiThread
                            // because this callback is reached from doInBackground.
                            val message = contextActivity.resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed)
                            showAlert(message)
                        }

                        override fun onUserDeleted() {
                            val message = contextActivity.resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed)
                            showAlert(message)
                        }

                        override fun onUserLocked() {
                            val message = contextActivity.resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed)
                            showAlert(message)
                        }

                        override fun onUserDeviceNotVerified() {
                            // An unverified device ends the session with the synchronization
                            // preferences instead of showing an alert.
                            Utilities().userLogout(contextActivity, synchronizationPreferences)
                        }

                        override fun onUnknownError(accessToken: AccessToken?) {
                            val message = contextActivity.resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed)
                            showAlert(message)
                        }

                        override fun onUnknownError(responseCode: Int) {
                            val message = contextActivity.resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed)
                            showAlert(message)
                        }
                    },
                    TAG
                )
            } catch (e: Exception) {
                log.error(AppUpdateServiceHelper.TAG + " CloudUserValidationForAppUpdate " + Log.getStackTraceString(e))
                appUpdateResponse = Enumeration.AppUpdateResponse.ErrorFetchingUpdate
            } finally {
                // Once onUserValid has accepted a token, the token is logged out from the API
                // whatever happened to the update call. A logout failure is only logged and leaves
                // the returned result unchanged.
                if (isUserValid) {
                    try {
                        log.info(AppUpdateServiceHelper.TAG + " CloudUserValidationForAppUpdate Expired Access Token: Success")
                        synchronization.doLogoutFromApi(currentAccessToken)
                    } catch (e: Exception) {
                        log.error(AppUpdateServiceHelper.TAG + " CloudUserValidationForAppUpdate Expired Access Token error:" + e.message)
                    }

                }
            }
            return appUpdateResponse
        }

        /**
         * The result can be null; handleUpdateResponse then fails inside its own try and only
         * logs.
         */
        override fun onPostExecute(result: Enumeration.AppUpdateResponse?) {
            hideProgressDialog("CloudUserValidationForAppUpdate - onPostExecute")
            handleUpdateResponse(result)
        }
    }

    private inner class CloudUserValidationForAppUpdateGuest :
        SHCThreading<Void, Void, Enumeration.AppUpdateResponse>() {


        var appUpdateResponse: Enumeration.AppUpdateResponse = Enumeration.AppUpdateResponse.ErrorFetchingUpdate

        override fun onPreExecute() {
            log.debug("CloudUserValidationForAppUpdateGuest Initiated")
            try {
                showProgressDialog("CloudUserValidationForAppUpdateGuest - onPreExecute")
            } catch (e: Exception) {
                log.error(AppUpdateServiceHelper.TAG + " : CloudUserValidationForAppUpdateGuest - onPreExecute() - " + e)
            }
        }

        override fun doInBackground(vararg params: Void): Enumeration.AppUpdateResponse {
            // The guest call passes a null token; both a null reply and an exception end as
            // ErrorFetchingUpdate.
            appUpdateResponse = try {
                ApiHelper.checkForAppUpdate(
                    ApiHelper.ApiUrl.APP_UPDATE_AVAILABLE.value,
                    ApplicationMgmt.checkAndGetAndroidUUID(),
                    Constants.LANGUAGE,
                    Constants.APP_VERSION_Nr,
                    contextActivity,
                    null
                ) ?: Enumeration.AppUpdateResponse.ErrorFetchingUpdate
            } catch (e: Exception) {
                log.error("$TAG : CloudUserValidationForAppUpdateGuest :: Exception : $e")
                Enumeration.AppUpdateResponse.ErrorFetchingUpdate
            }
            return appUpdateResponse
        }

        override fun onPostExecute(result: Enumeration.AppUpdateResponse) {
            hideProgressDialog("CloudUserValidationForAppUpdateGuest - onPostExecute")
            handleUpdateResponse(result)
        }
    }


    /**
     * The enum value carries the server's JSON in its appUpdateResponse property, which Gson maps
     * onto AppUpdateResponse. A null argument or unparsable JSON is caught and logged, so no
     * dialog is shown.
     */
    fun handleUpdateResponse(appUpdateResponse: Enumeration.AppUpdateResponse?) {
        try {
            // A new dialog object is created on every call, replacing any earlier one held in the
            // field.
            infoDialogAppUpdateAvailable = AppUpdateInfoDialog()
            val gson = Gson()
            val appInfo = gson.fromJson(
                appUpdateResponse!!.appUpdateResponse,
                AppUpdateResponse::class.java
            )
            // AppUpdateResponse defaults isShowDialog to false, so a reply without that field
            // shows nothing.
            if (appInfo.isShowDialog) {
                // The dialog is shown on Constants.activityContext rather than contextActivity,
                // with an inflated remember checkbox layout and a single OK label.
                infoDialogAppUpdateAvailable?.showDialog(
                    Constants.activityContext,
                    contextActivity.layoutInflater.inflate(R.layout.app_update_remember_checkbox, null),
                    appInfo.title,
                    appInfo.content,
                    com.dalnenor.resourceslibrary.R.string.lbl_OK,
                    false,
                    0,
                    true,
                    com.dalnenor.bleapi.R.string.phone_lock_remember,
                    object : DialogClickCallBacks {
                        // Both button callbacks are empty, so the helper takes no action of its
                        // own on either button.
                        override fun clickDialogButtonCancel() {
                        }

                        override fun clickDialogButtonYes() {
                        }
                    }
                )
            }
        } catch (e: Exception) {
            log.error("$TAG : handleUpdateResponse :: Exception : $e")
        }

    }

    private fun showProgressDialog(from: String) {
        // Reuses the existing dialog when there is one, so repeated calls update the same
        // instance.
        if (shcProgressDialog == null)
            shcProgressDialog = SHCProgressDialog()
        try {
            shcProgressDialog!!.setMessage(contextActivity.resources.getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
            shcProgressDialog!!.isCancelable = false
            // The visibility check keeps a second call from showing the dialog again while it is
            // already up.
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isShowing) {
                shcProgressDialog!!.show(shcProgressDialog!!.parentFragmentManager, AppUpdateServiceHelper.TAG, true)
            }
        } catch (e: Exception) {
            // The from label records which task step called, since both tasks share this method.
            log.error(AppUpdateServiceHelper.TAG + " " + from + " - error:" + e.message + ", " + e.cause)
        }

    }

    /**
     * Does nothing if no dialog was ever created or it is no longer shown; errors are logged with
     * the caller label.
     */
    private fun hideProgressDialog(from: String) {
        try {
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isVisible || shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }

            }
        } catch (e: Exception) {
            log.error(AppUpdateServiceHelper.TAG + " " + from + " - error:" + e.message + ", " + e.cause)
        }

    }

    /**
     * Safe to call from a background callback because the dialog is built and shown on the UI
     * thread.
     */
    internal fun showAlert(message: String) {
        contextActivity.runOnUiThread { showError(message) }
    }

    private fun showError(msg: String) {
        // A plain alert with the shared header title and a neutral OK button that only dismisses
        // it.
        val alertDialogBuilder = AlertDialog.Builder(contextActivity)
        alertDialogBuilder.setTitle(contextActivity.resources.getString(com.dalnenor.bleapi.R.string.Alert_Header))
        alertDialogBuilder.setMessage(msg)
        alertDialogBuilder.setNeutralButton(contextActivity.resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK))
        { dialog, _ -> dialog.dismiss() }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * A task is stopped only when it is non-null and its isSHCThreadingCancelled flag reads true;
     * a null task is ignored and errors are logged.
     */
    private fun cancelSHCThreading(asyncTask: SHCThreading<*, *, *>?) {
        try {
            if (asyncTask != null && asyncTask.isSHCThreadingCancelled) {
                asyncTask.cancelSHCThreading()
            }
        } catch (e: Exception) {
            log.error(AppUpdateServiceHelper.TAG + " : cancelSHCThreading :: Exception : " + e)
        }

    }

    /**
     * Gson fills this through its default constructor; fields missing from the JSON keep null or
     * false.
     */
    class AppUpdateResponse {
        var title: String? = null
        var content: String? = null
        var isShowDialog: Boolean = false
    }

    companion object {
        /**
         * Shared by the outer class and both inner tasks, which prefix their messages with TAG.
         */
        internal val log = LoggerFactory.getLogger(AppUpdateServiceHelper::class.java)
        internal val TAG = AppUpdateServiceHelper::class.java.simpleName
    }

}
