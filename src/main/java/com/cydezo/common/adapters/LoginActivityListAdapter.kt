/*
 * Shows one row per login record in a RecyclerView, with a platform label, a formatted login time
 * and a success or failure icon. onCreateViewHolder inflates the row layout and ViewHolder looks
 * up its three views once. onBindViewHolder reads the model at the position, picks the label by
 * platform, and passes the raw timestamp through getLoginDateTimeFormat. Errors in binding or
 * formatting are logged, not thrown, so a bad record can leave a row partly filled.
 */
package com.cydezo.common.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.core.json.LoginActivityModel
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants
import com.cydezo.common.utility.extendedControls.SHCTextView

import de.elmetix.healthcoach.R

import java.text.SimpleDateFormat

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * getItemCount and onBindViewHolder both read loginActivityList at call time, so reassigning it
 * changes what the next layout pass shows.
 */
class LoginActivityListAdapter(private val ctx: Context, var loginActivityList: List<LoginActivityModel>) : RecyclerView.Adapter<LoginActivityListAdapter.ViewHolder>() {

    private val TAG = "LoginActivityListAdapter"
    private val log: Logger = LoggerFactory.getLogger(LoginActivityListAdapter::class.java)
    private lateinit var contex: Context

    /**
     * The view fields are nullable and binding dereferences them with !!, so a layout without one
     * of these ids fails at bind time inside the try block, not here.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View
        var tvPlatform: SHCTextView? = null
        var tvLoggedInDate: SHCTextView? = null
        var ivActivityStatus: ImageView? = null

        init {
            this.view = itemView
            this.tvPlatform = itemView.findViewById(R.id.tvPlatform)
            this.tvLoggedInDate = itemView.findViewById(R.id.tvLoggedInDate)
            this.ivActivityStatus = itemView.findViewById(R.id.ivActivityStatus)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.contex = parent.context
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_login_activity, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
       return loginActivityList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Guards against a position past the end, for example after loginActivityList was
            // replaced by a shorter list.
            if(position >= loginActivityList.size) return

            // The status icon further down treats a login attempt status of 0 as failure and any
            // other value as success.
            val model = loginActivityList.get(position)
            // Web logins show OS and browser joined by a space; every other platform shows only
            // the client hardware model.
            if(ClientManagementDataHelper.Platform.Web.platformValue == model.getPlatform())
                holder.tvPlatform!!.setText(model.getOS()+" "+model.getBrowser())

            else holder.tvPlatform!!.setText(model.getClientHardwareModel())

            // With a null date the TextView is not written, so a recycled holder keeps whatever
            // text it held before.
            if(model.getLoginDateTime() != null)
                holder.tvLoggedInDate!!.setText(getLoginDateTimeFormat(model.getLoginDateTime()!!))

            // Display based on the login status(Success & Failure)
            holder.ivActivityStatus!!.setImageResource(
                if(model.getLoginAttemptStatus() == 0) R.drawable.icon_cm_failure
                else R.drawable.icon_cm_success)

        } catch (e: Exception) {
            // The exception is swallowed after logging its message and cause.
            log.error("$TAG onBindViewHolder error:"+e.message+", "+e.cause)
        }
    }

    // Change the format of Login Date/Time
    private fun getLoginDateTimeFormat(userDeviceLoginHistoryLoginDateTime: String): String {
        // Starts as the raw input, so any parse or formatting failure returns the unformatted
        // string unchanged.
        var retLoginDateTime = userDeviceLoginHistoryLoginDateTime
        try {
            val formatterLst: SimpleDateFormat = Constants.FORMATTER_HELPER.displayLastLoginDateTimeFormat!!
            val inputformatterdb: SimpleDateFormat = Constants.FORMATTER_HELPER.dfymdthmssDashWithTZ!!
            // Only the first 19 characters are parsed, so anything after them is ignored; input
            // shorter than 19 characters throws, which the catch below turns into returning the
            // raw text.
            retLoginDateTime = formatterLst.format(inputformatterdb.parse(userDeviceLoginHistoryLoginDateTime.substring(0, 19)))
        } catch (e: java.lang.Exception) {
            log.error("$TAG getLoginDateTimeFormat error:"+e.message+", "+e.cause)
        }
        return retLoginDateTime
    }
}
