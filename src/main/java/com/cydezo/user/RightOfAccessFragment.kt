/*
 * Shows the data-export (right of access) screen: it reads the current export status from the
 * server when the view is created, and sends a new export request when the button is tapped.
 * onCreateView binds the views, sets up the toolbar and starts ROAExportTaskStatus; the button
 * starts ROAExportTask. Each task gets a user token through Synchronization, POSTs to its
 * endpoint, parses the JSON with Gson and turns it into a RightOfAccessResponse. Its onPostExecute
 * then either calls handedUIForROAResponse to switch which views are visible or shows a failure
 * alert. The tasks share currentAccessToken, and the status task leaves its parsed model in
 * rightOfAccessModelStatus for the date label.
 */
package com.cydezo.user

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.helperclasses.Constants
import com.google.gson.Gson
import com.cydezo.common.sync.Synchronization
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.AccessTokenInterface
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getROACheckSubmitMap
import com.cydezo.deviceClass.dashboard.configureWindow
import com.cydezo.models.ROAStatusCheck
import com.cydezo.models.ROASubmit

import de.elmetix.healthcoach.R

import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Fragment that owns the layout, one reusable progress dialog, and at most one running instance of
 * each of the two tasks.
 */
class RightOfAccessFragment : Fragment() {

    val log: Logger = LoggerFactory.getLogger(RightOfAccessFragment::class.java)
    /**
     * Stays null until the first showProgressDialog call, and that one instance is reused
     * afterwards.
     */
    private var shcProgressDialog: SHCProgressDialog? = null
    /**
     * Root view inflated in onCreateView. Every findViewById in initVariables searches under it,
     * so it must be set first.
     */
    private lateinit var rightOfAccessFragment: View
    /**
     * Set in initVariables. displayToolbar reads it, so initVariables has to run before
     * displayToolbar.
     */
    private lateinit var rightOfAccessActivity: Activity
    private lateinit var toolbar: Toolbar
    /**
     * Built in initVariables from the activity. The null-safe calls in both tasks mean that, if it
     * were still null, no token check or request would happen and the task would return null.
     */
    private var synchronization: Synchronization? = null
    /**
     * Last token handed to either task's onUserValid. It starts empty, and both tasks pass it to
     * the API call and then to the logout in their finally blocks.
     */
    var currentAccessToken = ""
    /**
     * Status model from the most recent status check. handedUIForROAResponse dereferences it with
     * !! in its open and in-process branches to fill the last-request date.
     */
    var rightOfAccessModelStatus: ROAStatusCheck? = null

    //fields
    private lateinit var btnRoaExport: SHCButton
    /**
     * These text views are shown or hidden as groups by handedUIForROAResponse, depending on the
     * status code.
     */
    private lateinit var tvRoaInfo: SHCTextView
    private lateinit var tvRoaExportSucceed: SHCTextView
    private lateinit var tvRoaLastExportDate: SHCTextView
    private lateinit var tvRoaLastExportDateData: SHCTextView
    private lateinit var tvRoaRequestAlreadyProcessed: SHCTextView
    private lateinit var tvRoaExportSucceedInprocess: SHCTextView

    //tasks
    private var roaExportTask: ROAExportTask? = null
    /**
     * Reference to the running status task, so that a repeated check or onDestroyView can cancel
     * it. The submit task is kept in roaExportTask the same way.
     */
    private var roaExportTaskStatus: ROAExportTaskStatus? = null


    companion object {
        /**
         * Used as the progress dialog's fragment tag, as a log prefix, and as the tag passed to
         * checkUserAccessToken.
         */
        const val TAG = "RightOfAccessFragment"
    }

    /**
     * The order matters: inflate, then bind the views and activity, then the toolbar, then start
     * the status check. The status task's result writes to views that initVariables binds.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rightOfAccessFragment =
            inflater.inflate(R.layout.fragment_right_of_access, container, false)
        // Colours the host window with the blue-gray main background before the content appears.
        configureWindow(
            requireContext(),
            requireActivity().window,
            Enumeration.WindowColor.MAIN_BG_BLUEGRAY
        )

        //INIT VARIABLES
        initVariables()
        displayToolbar()
        // Starts the first status check straight away, so the screen opens in the state matching
        // the server-side request.
        rightofAccessCheckforStatus()

        return rightOfAccessFragment
    }

    /**
     * Configures the activity's shared toolbar for this screen: blue-gray background, the
     * right-of-access title, and a back button that goes through the back-press dispatcher.
     */
    private fun displayToolbar() {
        // Stores the activity toolbar in the field. The rest of the method uses a local variable
        // fetched again with the same id, which shadows the field.
        toolbar = rightOfAccessActivity.findViewById(R.id.toolbar)
        val tb = ToolbarManagement(requireContext())
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(
            resources.getColor(
                com.dalnenor.bleapi.R.color.common_BlueGray,
                null
            )
        )
        Utility.setSupportActionBarWithOptions(requireActivity(), toolbar, false, false, null)


        // Only the back action does anything; the info and save callbacks are left empty.
        val toolbarClickCallback: ToolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                // Routes back through the dispatcher, so any back callbacks the activity
                // registered still run.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }

            override fun clickInfoButton() {

            }

            override fun clickSaveButton() {

            }
        }
        // The three true flags and the two false flags choose which toolbar controls
        // ToolbarManagement shows alongside the title.
        tb.showToolbar(
            requireContext(),
            toolbar,
            true,
            true,
            true,
            resources.getString(com.dalnenor.bleapi.R.string.menu_lbl_RightOfAccess),
            false,
            false,
            toolbarClickCallback
        )
    }

    /**
     * Binds the activity, Synchronization and every view, and wires the export button. It must run
     * before any other method that reads these lateinit fields.
     */
    private fun initVariables() {
        rightOfAccessActivity = requireActivity()
        synchronization = Synchronization(rightOfAccessActivity)
        //FIELDS
        btnRoaExport = rightOfAccessFragment.findViewById(R.id.btnRoaExport)
        // Each tap cancels any submit task still running before starting a new one, so a double
        // tap leaves only the latest request active.
        btnRoaExport.setOnClickListener {
            cancelAsync(roaExportTask)
            roaExportTask = ROAExportTask()
            roaExportTask!!.execute()
        }
        tvRoaInfo = rightOfAccessFragment.findViewById(R.id.tvRoaInfo)
        tvRoaExportSucceed = rightOfAccessFragment.findViewById(R.id.tvRoaExportSucceed)
        tvRoaLastExportDate = rightOfAccessFragment.findViewById(R.id.tvRoaLastExportDate)
        tvRoaLastExportDateData = rightOfAccessFragment.findViewById(R.id.tvRoaLastExportDateData)
        tvRoaExportSucceedInprocess =
            rightOfAccessFragment.findViewById(R.id.tvRoaExportSucceedInprocess)
        tvRoaRequestAlreadyProcessed =
            rightOfAccessFragment.findViewById(R.id.tvRoaRequestAlreadyProcessed)
    }

    /**
     * Switches view visibility by the integer status code, compared against each enum's
     * rightOfAccessStatus. Open and in-process show the last-request date plus the two pending
     * texts and hide the button. Complete, no request found and any unmatched code show the button
     * and info text so a new request can be made. Submit shows only the success text.
     */
    private fun handedUIForROAResponse(response: Int) {
        // The open and in-process branches need rightOfAccessModelStatus and its data to be
        // non-null. The status task only produces these two results after checking exactly that.
        if (response == Enumeration.RightOfAccessResponse.EXPORT_OPEN.rightOfAccessStatus) {
            tvRoaLastExportDate.visibility = View.VISIBLE
            tvRoaLastExportDateData.visibility = View.VISIBLE
            // Formats the server's last-request timestamp. If parsing fails,
            // getLoginDateTimeFormat returns the raw string.
            tvRoaLastExportDateData.text = getLoginDateTimeFormat(
                rightOfAccessModelStatus!!.getDataFunctionOfKotlin()!!.lastRequestedDate
            )
            tvRoaRequestAlreadyProcessed.visibility = View.VISIBLE
            tvRoaExportSucceedInprocess.visibility = View.VISIBLE
            //disable the other views
            btnRoaExport.visibility = View.GONE
            tvRoaInfo.visibility = View.GONE
            tvRoaExportSucceed.visibility = View.GONE
        } else if (response == Enumeration.RightOfAccessResponse.EXPORT_InProcess.rightOfAccessStatus) {
            tvRoaLastExportDate.visibility = View.VISIBLE
            tvRoaLastExportDateData.visibility = View.VISIBLE
            tvRoaLastExportDateData.text = getLoginDateTimeFormat(
                rightOfAccessModelStatus!!.getDataFunctionOfKotlin()!!.lastRequestedDate
            )
            tvRoaRequestAlreadyProcessed.visibility = View.VISIBLE
            tvRoaExportSucceedInprocess.visibility = View.VISIBLE
            //disable the other views
            btnRoaExport.visibility = View.GONE
            tvRoaInfo.visibility = View.GONE
            tvRoaExportSucceed.visibility = View.GONE
        } else if (response == Enumeration.RightOfAccessResponse.EXPORT_COMPLETE.rightOfAccessStatus) {
            btnRoaExport.visibility = View.VISIBLE
            tvRoaInfo.visibility = View.VISIBLE
            tvRoaExportSucceed.visibility = View.GONE
            tvRoaLastExportDate.visibility = View.GONE
            tvRoaLastExportDateData.visibility = View.GONE
            tvRoaRequestAlreadyProcessed.visibility = View.GONE
            tvRoaExportSucceedInprocess.visibility = View.GONE
        } else if (response == Enumeration.RightOfAccessResponse.EXPORT_noRequestFound.rightOfAccessStatus) {
            btnRoaExport.visibility = View.VISIBLE
            tvRoaInfo.visibility = View.VISIBLE
            tvRoaExportSucceed.visibility = View.GONE
            tvRoaLastExportDate.visibility = View.GONE
            tvRoaLastExportDateData.visibility = View.GONE
            tvRoaRequestAlreadyProcessed.visibility = View.GONE
            tvRoaExportSucceedInprocess.visibility = View.GONE
        } else if (response == Enumeration.RightOfAccessResponse.EXPORT_SUBMIT.rightOfAccessStatus) {
            tvRoaExportSucceed.visibility = View.VISIBLE
            btnRoaExport.visibility = View.GONE
            tvRoaInfo.visibility = View.GONE
            tvRoaLastExportDate.visibility = View.GONE
            tvRoaLastExportDateData.visibility = View.GONE
            tvRoaRequestAlreadyProcessed.visibility = View.GONE
            tvRoaExportSucceedInprocess.visibility = View.GONE
        } else {
            btnRoaExport.visibility = View.VISIBLE
            tvRoaInfo.visibility = View.VISIBLE
            tvRoaExportSucceed.visibility = View.GONE
            tvRoaLastExportDate.visibility = View.GONE
            tvRoaLastExportDateData.visibility = View.GONE
            tvRoaRequestAlreadyProcessed.visibility = View.GONE
            tvRoaExportSucceedInprocess.visibility = View.GONE
        }
    }

    /**
     * Cancels any earlier status task before starting a fresh one, so only one status check
     * updates the views at a time.
     */
    private fun rightofAccessCheckforStatus() {
        cancelAsync(roaExportTaskStatus)
        roaExportTaskStatus = ROAExportTaskStatus()
        roaExportTaskStatus!!.execute()
    }

    /**
     * Closes the dialog and cancels both tasks while the views still exist, before the superclass
     * tears the view down.
     */
    override fun onDestroyView() {
        hideProgressDialog("onDestroyView")
        cancelAsync(roaExportTask)
        cancelAsync(roaExportTaskStatus)
        super.onDestroyView()
    }

    /**
     * Cancels a task only if it exists and is not already cancelled. A null argument does nothing,
     * and any exception during cancellation is logged rather than thrown.
     */
    private fun cancelAsync(task: SHCThreading<*, *, *>?) {
        try {
            if (task != null) {
                if (!task.isSHCThreadingCancelled) {
                    task.cancelSHCThreading()
                }
            }
        } catch (e: Exception) {
            log.error("RightOfAccessFragment cancelAsync error:" + e.message + ", " + e.cause)
        }
    }

    /**
     * Shows the single non-cancelable progress dialog through the child fragment manager. The
     * visible and showing checks stop a second show while it is already up, for example when both
     * tasks start close together. The from argument only labels log lines.
     */
    private fun showProgressDialog(from: String) {
        if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
        try {
            log.error("Check Sync Version")
            shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
            shcProgressDialog!!.setCancelable(false)
            if (!shcProgressDialog!!.isVisible) if (!shcProgressDialog!!.isShowing) shcProgressDialog!!.show(
                childFragmentManager,
                TAG,
                true
            )
        } catch (e: Exception) {
            log.error(TAG + " " + from + " - error:" + e.message + ", " + e.cause)
        }
    }

    /**
     * Dismisses the dialog only when it exists and is visible or showing, so calling it with no
     * dialog, or twice, does nothing beyond the checks.
     */
    private fun hideProgressDialog(from: String) {
        try {
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isVisible || shcProgressDialog!!.isShowing)
                    shcProgressDialog!!.dismiss()
            }
        } catch (e: Exception) {
            log.error(TAG + " " + from + " - error:" + e.message + ", " + e.cause)
        }
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from the token callbacks inside
     * doInBackground as well as from onPostExecute.
     */
    fun showAlert(message: String) {
        requireActivity().runOnUiThread {
            showError(message, Enumeration.AlertType.Note.value)
        }
    }

    /**
     * Shows a one-button information dialog with the alert header and an OK label. Both button
     * callbacks do nothing, and failures are logged with the full stack trace.
     */
    private fun showError(msg: String, alertType: Int) {
        try {
            val dialog = SHCInformationDialog()
            dialog.showInformationSingleButtonDialog(
                requireContext(),
                resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
                msg,
                false,
                resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
                object : DialogClickCallBacks {
                    override fun clickDialogButtonYes() {

                    }

                    override fun clickDialogButtonCancel() {

                    }
                })
        } catch (e: Exception) {
            log.error(TAG + " showError - error:" + Log.getStackTraceString(e))
        }
    }

    /**
     * Asks the server for the state of the user's data-export request. doInBackground returns one
     * of four status enums, EXPORT_ERROR or null, and onPostExecute turns that into a layout or an
     * alert.
     */
    inner class ROAExportTaskStatus : SHCThreading<Void?, Void?, Enumeration.RightOfAccessResponse?>() {
        var responseData = ""
        var isUserValid = false
        var rightOfAccessResponse: Enumeration.RightOfAccessResponse? = null
        public override fun onPreExecute() {
            log.debug("ROAExportTask Initiated")
            try {
                showProgressDialog("ROAExportTask - onPreExecute")
            } catch (e: Exception) {
                log.error("RightOfAccessFragment : ROAExportTask - onPreExecute() - $e")
            }
        }

        /**
         * The dialog is hidden first in every case. Only the four known statuses update the views;
         * EXPORT_ERROR and null (no status matched, or a token callback other than onUserValid
         * ran) show the failure alert.
         */
        override fun onPostExecute(result: Enumeration.RightOfAccessResponse?) {
            hideProgressDialog("ROAExportTask - onPostExecute")
            if (result == Enumeration.RightOfAccessResponse.EXPORT_OPEN
                || result == Enumeration.RightOfAccessResponse.EXPORT_InProcess
                || result == Enumeration.RightOfAccessResponse.EXPORT_COMPLETE
                || result == Enumeration.RightOfAccessResponse.EXPORT_noRequestFound
            ) {
                handedUIForROAResponse(result.rightOfAccessStatus)
            } else {
                showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
            }
        }

        /**
         * The return value reads rightOfAccessResponse after checkUserAccessToken returns. The
         * callbacks can only affect it if they run before that call returns.
         */
        override fun doInBackground(vararg params: Void?): Enumeration.RightOfAccessResponse? {
            // Resets the shared model before the request, so a stale model from an earlier check
            // is not kept if parsing fails.
            rightOfAccessModelStatus = ROAStatusCheck()
            try {
                synchronization?.checkUserAccessToken(object : AccessTokenInterface {
                    override fun onUserValid(accessToken: AccessToken?) {
                        try {
                            // A null token keeps the previous currentAccessToken, which may still
                            // be the empty initial value, and the request still goes out.
                            if (accessToken != null) {
                                currentAccessToken = accessToken.accessToken
                            }
                            // Set before the request, so the finally block logs this token out
                            // even if the request or parsing then fails.
                            isUserValid = true
                            // The !! turns a null API result into an exception. The catch below
                            // maps that to EXPORT_ERROR.
                            responseData = ApiHelper.makeAPiCall(
                                getROACheckSubmitMap(),
                                ApiHelper.ApiUrl.CHECK_RIGHT_OF_ACCESS.value,
                                currentAccessToken,
                                0,
                                false,
                                "POST"
                            )!!


                            log.info("RightOfAccessFragment : EXPORT_ROA request's Response: $responseData")
                            try {
                                val gson = Gson()
                                // Overwrites the shared model with the parsed response. Each
                                // branch below first checks that the model and its data are
                                // non-null, then compares the request status with one enum's code.
                                // If none matches, rightOfAccessResponse stays null.
                                rightOfAccessModelStatus =
                                    gson.fromJson(responseData, ROAStatusCheck::class.java)
                                if (rightOfAccessModelStatus != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin() != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin()!!.getrTARequestStatusFunctionOfKotlin() == Enumeration.RightOfAccessResponse.EXPORT_OPEN.rightOfAccessStatus
                                ) {
                                    log.info("RightOfAccessFragmentROAExportTaskStatus : ROA sync request Open")
                                    rightOfAccessResponse =
                                        Enumeration.RightOfAccessResponse.EXPORT_OPEN
                                } else if (rightOfAccessModelStatus != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin() != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin()!!.getrTARequestStatusFunctionOfKotlin() == Enumeration.RightOfAccessResponse.EXPORT_InProcess.rightOfAccessStatus
                                ) {
                                    log.info("RightOfAccessFragmentROAExportTaskStatus :  ROA sync request InProcess")
                                    rightOfAccessResponse =
                                        Enumeration.RightOfAccessResponse.EXPORT_InProcess
                                } else if (
                                    rightOfAccessModelStatus != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin() != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin()!!.getrTARequestStatusFunctionOfKotlin() == Enumeration.RightOfAccessResponse.EXPORT_COMPLETE.rightOfAccessStatus
                                ) {
                                    log.info("RightOfAccessFragmentROAExportTaskStatus :  ROA sync request Complete")
                                    rightOfAccessResponse =
                                        Enumeration.RightOfAccessResponse.EXPORT_COMPLETE
                                } else if (rightOfAccessModelStatus != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin() != null &&
                                    rightOfAccessModelStatus!!.getDataFunctionOfKotlin()!!.getrTARequestStatusFunctionOfKotlin() == Enumeration.RightOfAccessResponse.EXPORT_noRequestFound.rightOfAccessStatus
                                ) {
                                    log.info("RightOfAccessFragmentROAExportTaskStatus :  ROA sync request not found")
                                    rightOfAccessResponse =
                                        Enumeration.RightOfAccessResponse.EXPORT_noRequestFound
                                }
                            } catch (e: Exception) {
                                log.error("RightOfAccessFragment ROAExportTask " + Log.getStackTraceString(e))
                                // Malformed JSON or another parse failure becomes EXPORT_ERROR
                                // rather than a crash.
                                rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
                            }
                        } catch (e: Exception) {
                            log.error("RightOfAccessFragment ROAExportTask " + Log.getStackTraceString(e))
                            rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
                        }
                    }

                    // These failure callbacks only show an alert and leave the result null.
                    // onPostExecute therefore shows the same failure alert as well.
                    override fun onUserInvalid() {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUserDeleted() {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUserLocked() {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUnknownError(accessToken: AccessToken?) {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUnknownError(status: Int) {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUserDeviceNotVerified() {
                        // An unverified device gives EXPORT_ERROR, which onPostExecute treats as a
                        // generic failure.
                        rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
                    }
                }, TAG)
            } catch (e: Exception) {
                log.error("RightOfAccessFragment ROAExportTask " + Log.getStackTraceString(e))
                rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
            } finally {
                // When a token was obtained, it is always logged out after use, whatever the
                // outcome of the request.
                if (isUserValid) {
                    try {
                        log.info("RightOfAccessFragment ROAExportTask Expired Access Token: Success")
                        synchronization?.doLogoutFromApi(currentAccessToken)
                    } catch (e: Exception) {
                        log.error("RightOfAccessFragment ROAExportTask Expired Access Token error:" + e.message)
                    }
                }
            }
            return rightOfAccessResponse
        }
    }


    /**
     * Submits a new data-export request. It succeeds only when the server reports the request as
     * booked, and onPostExecute then shows the submitted state.
     */
    inner class ROAExportTask : SHCThreading<Void?, Void?, Enumeration.RightOfAccessResponse?>() {
        var responseData = ""
        var isUserValid = false
        var rightOfAccessResponse: Enumeration.RightOfAccessResponse? = null
        public override fun onPreExecute() {
            log.debug("ROAExportTask Initiated")
            try {
                showProgressDialog("ROAExportTask - onPreExecute")
            } catch (e: Exception) {
                log.error("RightOfAccessFragment : ROAExportTask - onPreExecute() - $e")
            }
        }

        /**
         * EXPORT_SUBMIT switches to the success layout. USER_DEVICE_NOT_VERIFIED is silently
         * ignored. Everything else, including null and EXPORT_ERROR, shows the failure alert.
         */
        override fun onPostExecute(result: Enumeration.RightOfAccessResponse?) {
            hideProgressDialog("ROAExportTask - onPostExecute")
            when (result) {
                Enumeration.RightOfAccessResponse.EXPORT_SUBMIT -> {
                    handedUIForROAResponse(result.rightOfAccessStatus)
                }

                Enumeration.RightOfAccessResponse.USER_DEVICE_NOT_VERIFIED -> {

                }

                else -> {
                    showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                }
            }
        }

        override fun doInBackground(vararg params: Void?): Enumeration.RightOfAccessResponse? {
            try {
                synchronization?.checkUserAccessToken(object : AccessTokenInterface {
                    override fun onUserValid(accessToken: AccessToken?) {
                        try {
                            // A null token throws here, before isUserValid is set. The result is
                            // EXPORT_ERROR with no logout in the finally block.
                            currentAccessToken = accessToken!!.accessToken
                            isUserValid = true
                            // The same request map as the status check, sent to the submit
                            // endpoint. A null response is turned into an exception by !!.
                            responseData = ApiHelper.makeAPiCall(
                                getROACheckSubmitMap(),
                                ApiHelper.ApiUrl.SUBMIT_RIGHT_OF_ACCESS.value,
                                currentAccessToken,
                                0,
                                false,
                                "POST"
                            )!!

                            log.info("RightOfAccessFragment : EXPORT_ROA request's Response: $responseData")

                            try {
                                val gson = Gson()
                                // A null parse result, or isRTARequestBookedGetter returning
                                // false, gives EXPORT_ERROR. A null data object throws at the !!
                                // and is caught as EXPORT_ERROR.
                                val rightOfAccessModel: ROASubmit? =
                                    gson.fromJson(responseData, ROASubmit::class.java)
                                if (rightOfAccessModel != null) {
                                    if (rightOfAccessModel.getDataFunctionOfKotlin()!!.isRTARequestBookedGetter()) {
                                        log.info("RightOfAccessFragmentDetailed Logs : Synchronization : HM pro sync request Successful")
                                        rightOfAccessResponse =
                                            Enumeration.RightOfAccessResponse.EXPORT_SUBMIT
                                    } else {
                                        rightOfAccessResponse =
                                            Enumeration.RightOfAccessResponse.EXPORT_ERROR
                                    }
                                } else {
                                    rightOfAccessResponse =
                                        Enumeration.RightOfAccessResponse.EXPORT_ERROR
                                }
                            } catch (e: Exception) {
                                log.error("RightOfAccessFragment ROAExportTask " + Log.getStackTraceString(e))
                                rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
                            }
                        } catch (e: Exception) {
                            log.error("RightOfAccessFragment ROAExportTask " + Log.getStackTraceString(e))
                            rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
                        }
                    }

                    override fun onUserInvalid() {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUserDeleted() {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUserLocked() {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUnknownError(accessToken: AccessToken?) {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUnknownError(status: Int) {
                        showAlert(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                    }

                    override fun onUserDeviceNotVerified() {
                        rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
                    }
                }, TAG)
            } catch (e: Exception) {
                log.error("RightOfAccessFragment ROAExportTask " + Log.getStackTraceString(e))
                rightOfAccessResponse = Enumeration.RightOfAccessResponse.EXPORT_ERROR
            } finally {
                // Logs out the token used for the submit whenever onUserValid got as far as
                // setting isUserValid.
                if (isUserValid) {
                    try {
                        log.info("RightOfAccessFragment ROAExportTask Expired Access Token: Success")
                        synchronization?.doLogoutFromApi(currentAccessToken)
                    } catch (e: Exception) {
                        log.error("RightOfAccessFragment ROAExportTask Expired Access Token error:" + e.message)
                    }
                }
            }
            return rightOfAccessResponse
        }
    }

    /**
     * Reformats a server timestamp for display: it parses the first 19 characters with the
     * dash-separated parser and formats them with the display format. On any exception the input
     * comes back unchanged. For example, a 25-character value is cut to 19 characters before
     * parsing, while a 10-character value throws on substring and is shown raw.
     */
    private fun getLoginDateTimeFormat(userDeviceLoginHistoryLoginDateTime: String): String {
        var result = userDeviceLoginHistoryLoginDateTime
        try {
            val userDeviceLoginHistoryLoginDateTimeFormat = Constants.FORMATTER_HELPER.displayLastLoginDateTimeFormat!! //display
            val userDeviceLoginHistoryLoginDateTimeData = Constants.FORMATTER_HELPER.dfymdthmssDashWithTZ
            var sLoginDateTime: Date? = null
            // If the parser is null, sLoginDateTime stays null and the format call below throws.
            // That goes to the catch, so the raw string is returned.
            if (userDeviceLoginHistoryLoginDateTimeData != null) sLoginDateTime =
                userDeviceLoginHistoryLoginDateTimeData.parse(
                    (result
                        .substring(0, 19))
                )
            result = userDeviceLoginHistoryLoginDateTimeFormat.format(sLoginDateTime)
        } catch (e: Exception) {
            log.error(TAG + " getLoginDateTimeFormat error:" + e.message + ", " + e.cause)
        }
        return result
    }
}
