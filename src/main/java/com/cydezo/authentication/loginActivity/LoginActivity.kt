/*
 * Screen that lists login-activity records in a RecyclerView. onCreate finds the list view, sets
 * up the toolbar, binds an adapter to loginActivityList and then starts a background
 * GetLoginDetail task, whose result replaces the list contents when it completes. Each
 * UpdateLoginHistory event received through the Otto @Subscribe handler starts that load again on
 * the UI thread. The activity is registered with BleApi for notifications between onResume and
 * onPause. initViews must run before initListeners, because initListeners dereferences
 * rvLoginActivity with !! and would throw if it were still null.
 */
package com.cydezo.authentication.loginActivity

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.json.LoginActivityModel
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper
import com.cydezo.common.adapters.DividerItemDecorator
import com.cydezo.common.adapters.LoginActivityListAdapter
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * for logging purpose
     */
    private val log: Logger = LoggerFactory.getLogger(LoginActivity::class.java)
    private val TAG = LoginActivity::class.java.simpleName

    private lateinit var toolbar: Toolbar

    /**
     * This list is handed to the adapter in initListeners, and GetLoginDetail clears and refills
     * it in place instead of assigning a new list.
     */
    var loginActivityList: ArrayList<LoginActivityModel>? = null
    private var rvLoginActivity: RecyclerView? = null
    private var loginActivityListAdapter: LoginActivityListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_activity)

        // Order matters: initViews sets rvLoginActivity, initListeners needs it non-null, and the
        // load started next calls the adapter, which initListeners creates.
        initViews()
        displayToolbar()
        initListeners()
        initClientInformation("onCreate")

        postInitViews()
    }

    private fun initClientInformation(from: String) {
        try {
            //New thread create
            GetLoginDetail().cancelSHCThreading()
            GetLoginDetail().execute()

        } catch (exception: Exception) {
            log.error(
                "$TAG $from initClientInformation error:${exception.message}, ${exception.cause}"
            )
        }
    }

    fun initListeners() {

        loginActivityList = ArrayList()
        rvLoginActivity!!.layoutManager =
            LinearLayoutManager(this@LoginActivity, RecyclerView.VERTICAL, false)
        val dividerLine = ContextCompat.getDrawable(
            this@LoginActivity,
            R.drawable.common_devider_line
        )
        // dividerLine!! throws if the drawable cannot be loaded, so the list is never set up
        // without its divider.
        rvLoginActivity!!.addItemDecoration(DividerItemDecorator(dividerLine!!))

        loginActivityListAdapter = LoginActivityListAdapter(
            this@LoginActivity,
            loginActivityList!!
        )


        rvLoginActivity!!.adapter = loginActivityListAdapter
    }

    fun initViews() {
        rvLoginActivity = findViewById<RecyclerView>(R.id.rvLoginActivity)
    }


    private fun postInitViews() {
        // Replaces the vertical manager set in initListeners with a default LinearLayoutManager,
        // which is also vertical and not reversed.
        rvLoginActivity?.layoutManager = LinearLayoutManager(this)
    }


    @Subscribe
    fun onUserDeviceLoginHistoryUpdated(userDeviceLoginHistoryUpdated: UpdateLoginHistory) {
        try {

            // The reload is posted to the main thread whatever thread delivered the event, because
            // the task later updates the adapter.
            runOnUiThread {
                initClientInformation("onUserDeviceLoginHistoryUpdated")
            }
        } catch (exception: Exception) {
            log.error(
                "$TAG onUserDeviceLoginHistoryUpdated error:${exception.message}, ${exception.cause}"
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration here and unregistration in onPause come in pairs, so this activity is
        // registered only while it is resumed.
        BleApi.registerForNotifications(this)
    }

    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    override fun onClick(arg0: View) {
    }

    /**
     * display Toolbar
     */
    private fun displayToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        // Only the back callback does anything, by calling clickBackPress; the save and info
        // callbacks are empty.
        toolbarManagement.showToolbar(
            this, toolbar, true, true,
            true, resources.getString(com.dalnenor.bleapi.R.string.account_lbl_loginActivity), false,
            false, object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    clickBackPress()
                }

                override fun clickSaveButton() {
                }

                override fun clickInfoButton() {

                }

            })
    }


    /**
     * Background task to get client information for display in the list
     */
    inner class GetLoginDetail : SHCThreading<Void?, Void?, ArrayList<LoginActivityModel>>() {
        /**
         * Builds a new ClientManagementDataHelper on each run and returns its
         * clientInformationForDisplay list.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<LoginActivityModel> {
            val clientManagementDataHelper = ClientManagementDataHelper()
            return clientManagementDataHelper.clientInformationForDisplay
        }

        override fun onPreExecute() {}
        /**
         * The list is cleared before any check, so an empty result also removes the old rows. For
         * example, with 3 rows shown and an empty result, the list becomes empty, the adapter is
         * notified and an info line is logged.
         */
        override fun onPostExecute(result: ArrayList<LoginActivityModel>) {
            loginActivityList?.clear()
            if (result.isNotEmpty()) {
                loginActivityList?.addAll(result)
                loginActivityListAdapter!!.notifyDataSetChanged()

            } else {
                loginActivityListAdapter!!.notifyDataSetChanged()
                log.info(TAG, "result.size !> 0")
            }
        }
    }


}
