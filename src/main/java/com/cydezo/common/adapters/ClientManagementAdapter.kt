/*
 * Shows one row per ClientInformationModel and lets the user remove clients other than the current
 * handset. onBindViewHolder chooses a platform label, hides the delete icon on the row that
 * matches this device, and formats the last-login time through getLoginDateTimeFormat. A delete
 * tap checks connectivity through haveInternet. If online, it hands the item to the
 * ClientManagement screen, and if offline it shows an error through showError. Failures while
 * binding or formatting are logged rather than thrown.
 */
package com.cydezo.common.adapters

import android.app.AlertDialog
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.obbetia.connect.healthmanager.core.json.ClientInformationModel
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants
import com.cydezo.authentication.clientManagement.ClientManagement
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCTextView

import de.elmetix.healthcoach.R

import org.slf4j.LoggerFactory

/**
 * ctx serves both as the Context for building dialogs and as the receiver of delete requests.
 */
class ClientManagementAdapter(private val ctx: ClientManagement, var smartphoneDeviceInfomationLists : List<ClientInformationModel>) : androidx.recyclerview.widget.RecyclerView.Adapter<ClientManagementAdapter.ViewHolder>() {
    private val TAG : String = "ClientManagementAdapter"
    private val log = LoggerFactory.getLogger(ClientManagementAdapter::class.java)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int
    ): ClientManagementAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_smartphone_management, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return smartphoneDeviceInfomationLists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        try {
            var position = pos
            // When the holder's current adapter position differs from the passed index, it
            // replaces that index. The size check below then skips any index past the end of the
            // list.
            if (position != holder.adapterPosition) {
                position = holder.adapterPosition
            }
            if (position >= smartphoneDeviceInfomationLists.size) {
                return
            }
            val item = smartphoneDeviceInfomationLists[position]
            // The web platform value is compared against the item's platform. Web clients show the
            // OS and browser joined by a space, and every other platform shows the hardware model.
            when (ClientManagementDataHelper.Platform.Web.platformValue) {
                item.getPlatForm() -> {
                    holder.tvPlatform.text = item.getOs() + " " + item.getBrowser()
                }
                else -> {
                    holder.tvPlatform.text = item.getClientHardwareModel()
                }
            }

            // Build.BRAND and Build.MODEL are joined by a space and compared case-insensitively
            // with the stored hardware model. With brand "abc" and model "X1", a stored "ABC x1"
            // matches, so that row gets no delete icon.
            if ((Build.BRAND + " " + Build.MODEL).equals(item.getClientHardwareModel(), ignoreCase = true)) {
                holder.ivDelete.visibility = View.GONE
            } else {
                holder.ivDelete.visibility = View.VISIBLE
            }
            // When the login date is null, the date text is not set during this bind.
            item.getLastLoggedInDate()?.let {
                holder.tvLoggedInDate.text = getLoginDateTimeFormat(it)
            }

            holder.ivDelete.setOnClickListener {
                // Connectivity is checked when the icon is tapped, not when the row is bound.
                if (haveInternet()) {
                    ctx.showDeleteClientListAlert(item)
                } else {
                    val msg = ctx.resources.getString(com.dalnenor.bleapi.R.string.alert_connection_error)
                    showError(msg)
                }
            }
        } catch (exception: Exception) {
            // Any exception during binding is caught and logged with TAG, which can leave the row
            // only partly filled.
            log.error(TAG + " onBindViewHolder error:" + exception.message + ", " + exception.cause)
        }
    }

    private fun showError(msg: String) {
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(ctx.resources.getString(com.dalnenor.bleapi.R.string.Alert_Header))
        builder.setMessage(msg)
        builder.setNeutralButton(ctx.resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK)) { di, _ -> di.dismiss() }
        builder.create().show()
    }

    /**
     * Keeps the first 19 characters, parses them with the input format and renders the result with
     * the display format. If the input is shorter than 19 characters, fails to parse or meets a
     * null formatter, the exception is logged and the original string is returned unchanged.
     */
    private fun getLoginDateTimeFormat(userDeviceLoginHistoryLoginDateTime: String): String {
        var dateTimeWithFormat = userDeviceLoginHistoryLoginDateTime
        try {
            val displayFormat =
                    Constants.FORMATTER_HELPER.displayLastLoginDateTimeFormat
            val inputFormat = Constants.FORMATTER_HELPER.dfymdthmssDashWithTZ
            val checkValueFromServer = userDeviceLoginHistoryLoginDateTime.substring(0, 19)

            val date = inputFormat!!.parse(checkValueFromServer)
            dateTimeWithFormat = displayFormat!!.format(date)
        } catch (e: Exception) {
            log.error(TAG + " getLoginDateTimeFormat error:" + e.message + ", " + e.cause)
        }

        return dateTimeWithFormat
    }
    fun haveInternet(): Boolean {
        return Utility.isInternetTobeUsed(ctx)
    }

    class ViewHolder(itemView: View)
        : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        var view = itemView
        var tvPlatform: SHCTextView = itemView.findViewById(R.id.tvPlatform)
        var tvLoggedInDate: SHCTextView = itemView.findViewById(R.id.tvLoggedInDate)
        var ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)

    }
}
