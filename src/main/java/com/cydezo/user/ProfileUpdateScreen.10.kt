package com.cydezo.user

import android.app.Dialog
import android.util.Log
import android.view.View

import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.google.gson.Gson
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.deviceClass.dashboard.BaseActivity

import com.dalnenor.bleapi.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener, OnDateCancelListener,
    SHCStringPickerDialog.DataSet {
    private var dialog: Dialog? = null
    private var newUserDetails: PostCreateNewUserDetails? = null
    private var registrationType: String? = null
    private var shcProgressDialog: SHCProgressDialog? = null
    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private val TAG: String = ""

    // Result codes: 7 = sync version matches, 8 = sync version does not match, 9 = other error
    private inner class CheckSyncVersion : SHCThreading<Void?, String?, Int?>() {
        override fun onPreExecute() {
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            log.error("Check Sync Version")
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.setCancelable(false)
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun doInBackground(vararg params: Void?): Int? {
            var status = 9
            try {
                val response = ApiHelper.makeAPiCall(
                    ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.value +
                            Constants.getEncodeSyncVersion(), null, 10 * 1000, false, "GET"
                )
                log.error("Synchronization Version Response : $response")
                if (response!!.isEmpty()) {
                    log.error("Getting Other Error")
                    status = 9
                } else if (response.contains("\"Message\"")) {
                    log.error("Response contain message : Other Error")
                    status = 9
                } else {
                    val isSyncVersion = response.toBoolean()
                    if (isSyncVersion) {
                        log.error("Synchronization Version Match")
                        status = 7
                    } else if (!response.toBoolean()) {
                        log.error("Synchronization Version Not Match")
                        status = 8
                    } else {
                        log.error("Getting Other Error")
                        status = 9
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "CheckSyncVersion", ex)
                log.error("CheckSyncVersion - $ex")
            }
            return status
        }

        override fun onPostExecute(result: Int?) {
            when (result) {
                7 -> {
                    if (Constants.IS_UPDATE_SITE_USER) {
                        try {
                            UpdateSiteUserRegistrationTask().execute()
                        } catch (ex: Exception) {
                            log.error(
                                "$TAG : CheckSyncVersion() UpdateUserRegistrationTask Error - $ex"
                            )
                        }
                    } else {
                        try {
                            NewUserRegistrationTask().execute()
                        } catch (ex: Exception) {
                            log.error(
                                "$TAG : CheckSyncVersion() NewUserRegistrationTask Error - $ex"
                            )
                        }
                    }
                }

                8 -> {
                    if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                        shcProgressDialog!!.dismiss()
                    showError(resources.getString(R.string.Synchronization_Version_NotMatched))
                }

                9 -> {
                    if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                        shcProgressDialog!!.dismiss()
                    showError(resources.getString(R.string.ServerRequest_Msg_Failed))
                }
            }
        }
    }
    private inner class NewUserRegistrationTask : SHCThreading<Void, String, PostCreateNewUserDetails?>() {
        override fun onPreExecute() {
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            log.error("Start New User Registration")
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.setCancelable(false)
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun doInBackground(vararg params: Void): PostCreateNewUserDetails? {
            try {
                val response = callWebService()
                val parser = Gson()
                newUserDetails =
                    parser.fromJson(response, PostCreateNewUserDetails::class.java)
            } catch (ex: Exception) {
                log.error("NewUserRegistrationTask : Error while registration $ex")
            }
            return newUserDetails
        }

        override fun onPostExecute(result: PostCreateNewUserDetails?) {
            try {
                if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                    shcProgressDialog!!.dismiss()
                if (result != null) {
                    log.info(TAG + " : NewUserRegistrationTask-onPostExecute : User Status : "
                                + result.userStatusCode)
                }
                if (newUserDetails != null && newUserDetails!!.code == 2000) {
                    log.debug(TAG + " : NewUserRegistrationTask() " + newUserDetails!!.code)
                    if (registrationType != null && registrationType!!.equals(
                            "SIGNUP_CLOUD",
                            ignoreCase = false
                        )
                    ) {
                        Constants.IS_GUEST = false
                        updateGuestUserStatus()
                    }
                    startConfirmationActivity()
                } else {
                    log.debug(
                        TAG + " : NewUserRegistrationTask() " + if (newUserDetails != null)
                            newUserDetails!!.code
                        else
                            null
                    )
                    showError(resources.getString(R.string.ServerRequest_Msg_Failed))
                }
            } catch (e: Exception) {
                log.error(" $TAG NewUserRegistrationTask", e)
            }
        }

        override fun onProgressUpdate(vararg values: String) {
            super.onProgressUpdate(*values)
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                shcProgressDialog!!.setMessage(values[0])
        }
    }
}
