/*
 * Shows a list of added devices as rows, each with a picture, a localized model name and a
 * connection status line. onCreateViewHolder inflates a row and opens the "ConnectionPreferences"
 * store. onBindViewHolder then fills the row through ViewHolder.bind and forwards row clicks to
 * the caller's listener. bind chooses the image, the name resource and one of three preference key
 * pairs from the device name. setConnectionStatus turns the stored flag and timestamp into visible
 * text or hides the status view.
 */
package com.cydezo.common.adapters

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.json.Device
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCTextView
import de.elmetix.healthcoach.R
import java.util.Date

/**
 * The device list may be declared nullable, but getItemCount, getItem and onBindViewHolder all
 * dereference it with !!. A null list therefore throws as soon as RecyclerView asks for the item
 * count.
 */
class AddedDeviceListAdapter(
    private val deviceCategoryInstruments: ArrayList<Device>?,
    private val context: Context,
    private val onRecyclerItemClick: OnRecyclerItemClick
) : RecyclerView.Adapter<AddedDeviceListAdapter.ViewHolder>() {

    /**
     * Assigned on every onCreateViewHolder call and read with !! inside bind. A holder is always
     * created before it is bound, so the field is set before any bind reaches it.
     */
    private var sharedPreferences: SharedPreferences? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val listView = inflater.inflate(
            R.layout.recycler_selection_device_item_list, parent,
            false
        )
        sharedPreferences = context.getSharedPreferences(
            "ConnectionPreferences",
            Context.MODE_PRIVATE
        )
        return ViewHolder(listView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Items are read straight from the caller's list with no copy. Changes to that list need a
        // notify call on this adapter to show up.
        val dataModel = this.deviceCategoryInstruments!![position]
        holder.bind(dataModel)
        // adapterPosition is read when the click happens, not when the row is bound. It follows
        // later inserts or removals, and it can be RecyclerView.NO_POSITION (-1) while the row is
        // being removed.
        holder.itemView.setOnClickListener { onRecyclerItemClick.onRecyclerItemClick(holder.adapterPosition) }

    }

    override fun getItemCount(): Int {
        return deviceCategoryInstruments!!.size
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until getItemCount().
     */
    fun getItem(position: Int): Device {
        return deviceCategoryInstruments!![position]
    }

    /**
     * Inner class, so bind can reach the adapter's sharedPreferences and setConnectionStatus.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAddDeviceImageViewModule: ImageView = itemView.findViewById(R.id.ivAddDeviceImageViewModule)
        private val tvAddDeviceName: SHCTextView = itemView.findViewById(R.id.tvAddDeviceName)
        private val tvAddDeviceStatus: SHCTextView = itemView.findViewById(R.id.tvAddDeviceStatus)

        /**
         * Matching on deviceName is exact and case-sensitive. A name outside the seven listed
         * models only gets its raw name text here; the image and status views are not touched.
         */
        fun bind(dataModel: Device) {
            // Sets the raw device name first. Each known model branch then replaces it with its
            // localized string resource.
            tvAddDeviceName.text=(dataModel.deviceName)
            if (dataModel.deviceName.equals("SBF70")) {

                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sbf70)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70)

                // SBF70, SBF72 and SBF73 share the keys "ConnectionStatus" and
                // "LastConnectionTimeStamp". So all three rows show the same status whenever more
                // than one of them is listed.
                val connectionStatus = sharedPreferences!!.getBoolean("ConnectionStatus", false)
                // Missing keys default to false and 0L. That sends setConnectionStatus to its
                // hidden branch.
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStamp",
                    0
                )
                // Formats the stored epoch milliseconds. A timestamp of 0 still yields a string
                // for Date(0), which is why setConnectionStatus checks the raw long as well.
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                // The timestamp is read a second time from the same key instead of reusing
                // connectionTimeDate. Both values are the same unless the preference changes
                // between the two reads.
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStamp", 0)
                )

            } else if (dataModel.deviceName.equals("SBF72")) {

                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sbf72)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72)

                val connectionStatus = sharedPreferences!!.getBoolean("ConnectionStatus", false)
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStamp",
                    0
                )
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStamp", 0)
                )
            }else if (dataModel.deviceName.equals("SBF73")) {

                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sbf73)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73)

                val connectionStatus = sharedPreferences!!.getBoolean("ConnectionStatus", false)
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStamp",
                    0
                )
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStamp", 0)
                )
            }
            else if (dataModel.deviceName.equals("SBC53")) {

                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sbc53)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBC53)

                // SBC53, SBM37 and SBM67 share the "BP" suffixed keys, so these three rows report
                // one common status.
                val connectionStatus = sharedPreferences!!.getBoolean(
                    "ConnectionStatusBP",
                    false
                )
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStampBP",
                    0
                )
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStampBP", 0)
                )
            }
            else if (dataModel.deviceName.equals("SBM37")) {

                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sbm37)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBM37)

                val connectionStatus = sharedPreferences!!.getBoolean(
                    "ConnectionStatusBP",
                    false
                )
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStampBP",
                    0
                )
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStampBP", 0)
                )
            }
            else if (dataModel.deviceName.equals("SBM67")) {

                // SBM67 uses the icon_sbm67_new drawable, unlike the other models whose icon names
                // match the model.
                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sbm67_new)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBM67)

                val connectionStatus = sharedPreferences!!.getBoolean(
                    "ConnectionStatusBP",
                    false
                )
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStampBP",
                    0
                )
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStampBP", 0)
                )
            }
            else if (dataModel.deviceName.equals("SAS75")) {

                ivAddDeviceImageViewModule.setImageResource(R.drawable.icon_sas75)
                tvAddDeviceName.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SAS75)

                // SAS75 is the only model read from the "ActivitySensor" suffixed keys.
                val connectionStatus = sharedPreferences!!.getBoolean(
                    "ConnectionStatusActivitySensor",
                    false
                )
                val connectionTimeDate = sharedPreferences!!.getLong(
                    "LastConnectionTimeStampActivitySensor",
                    0
                )
                val lastConnectionTime = Utility.getFormattedConnectionStatusTime(
                    Date(connectionTimeDate),
                    true
                )
                setConnectionStatus(
                    connectionStatus, lastConnectionTime,
                    tvAddDeviceStatus,
                    sharedPreferences!!.getLong("LastConnectionTimeStampActivitySensor", 0)
                )
            }
        }
    }

    /**
     * Three outcomes, checked in order. If connected, the status view shows the connected label.
     * Otherwise, if a formatted time exists and the timestamp is nonzero, it shows the
     * last-connection label and the time on a second line. If neither holds, the view is hidden.
     */
    private fun setConnectionStatus(
        connectionStatus: Boolean,
        lastConnectionTime: String?,
        tvAddDeviceStatus: SHCTextView?,
        connectionTimeDate: Long
    ) {
        // The live flag wins over any stored time. Status true with timestamp 5000 still shows
        // only the connected label.
        if (connectionStatus) {
            tvAddDeviceStatus!!.visibility = View.VISIBLE
            tvAddDeviceStatus.text = context.resources
                .getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected)
        } else if (!TextUtils.isEmpty(lastConnectionTime) && connectionTimeDate != 0L) {
            // Reached only when disconnected and both time checks pass. For example, status false,
            // a non-empty formatted time and timestamp 1000 produce the label, "\n", then that
            // time.
            tvAddDeviceStatus!!.visibility = View.VISIBLE
            tvAddDeviceStatus.text = context.resources
                .getString(com.dalnenor.bleapi.R.string.device_Lastconnection_status) + "\n" + lastConnectionTime
        } else {
            // GONE rather than INVISIBLE, so the row collapses the status line. Status false with
            // timestamp 0 lands here even though the formatted string is not empty.
            tvAddDeviceStatus!!.visibility = View.GONE
        }
    }

    /**
     * Implemented by the screen that owns this adapter. It receives only the adapter position, and
     * getItem turns that position back into a Device.
     */
    interface OnRecyclerItemClick {
        fun onRecyclerItemClick(position: Int)
    }

}
