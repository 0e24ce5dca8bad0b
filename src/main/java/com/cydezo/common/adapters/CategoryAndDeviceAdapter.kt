/*
 * Lays out one flat list of rows in a RecyclerView, drawn either from a list of category names or
 * from a list of Device objects. Which list is non-null decides everything: getItemViewType picks
 * the layout, onCreateViewHolder inflates it, and onBindViewHolder fills the row from that same
 * list through ViewHolder.bind. A tapped row reports only its position through
 * OnRecyclerItemClick, so the caller maps it back to a category or device.
 */
package com.cydezo.common.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.obbetia.connect.healthmanager.core.json.Device
import com.cydezo.common.utility.extendedControls.SHCTextView

import de.elmetix.healthcoach.R

import java.util.ArrayList

/**
 * Whenever the category list is non-null it wins over the device list for both view type and
 * binding, while getItemCount still adds the sizes of both lists.
 */
class CategoryAndDeviceAdapter(
    private var allDeviceCategoryList: ArrayList<String>?,
    private val allDeviceList: ArrayList<Device>?,
    var context: Context,
    private val onRecyclerItemClick: OnRecyclerItemClick
) : androidx.recyclerview.widget.RecyclerView.Adapter<CategoryAndDeviceAdapter.ViewHolder>() {

    /**
     * These are the values getItemViewType returns and onCreateViewHolder matches, so they must
     * stay distinct for the two layouts to be told apart.
     */
    private var VIEW_TYPE_CATEGORY = 0
    private val VIEW_TYPE_DEVICE = 1

    /**
     * Receives the adapter position of a tapped row, with no item attached.
     */
    interface OnRecyclerItemClick {
        fun onRecyclerItemClick(position: Int)
    }

    /**
     * Both layouts are searched with the same three ids, so each layout must contain rootLayout,
     * imageViewCategory and tvCategoryName for these non-null fields to be filled.
     */
    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val rootLayout: RelativeLayout = itemView.findViewById(R.id.rootLayout)
        val imgdeviceCategory: ImageView = itemView.findViewById(R.id.imageViewCategory)
        val tvdeviceCategory: SHCTextView = itemView.findViewById(R.id.tvCategoryName)

        /**
         * The data must be a String when isCategory is true and a Device otherwise, because each
         * branch casts without a check. Each recognised name sets a matching icon and string
         * resource. A name that matches no branch leaves the image and text as they were.
         */
        fun bind(data: Any, isCategory: Boolean) {
            if (isCategory) {
                when (data as String) {
                    "Scale" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_weight)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.Btn_Scale)
                    }
                    "BloodPressure" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_blood_pressure)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.Btn_BP)
                    }
                    "Sleep" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sleep)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep)
                    }
                    "Activity" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_activity)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.Btn_Activity)
                    }
                }
            } else {
                // The match is on the exact device name string, so any difference in case or
                // spacing falls through to no branch.
                when ((data as Device).getDeviceName()) {
                    "SBF70" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sbf70)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70)
                    }
                    "SBF72" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sbf72)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72)
                    }
                    "SBF73" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sbf73)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73)
                    }
                    "SBC53" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sbc53)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBC53)
                    }
                    "SBM67" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sbm67_new)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBM67)
                    }
                    "SAS75" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sas75)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SAS75)
                    }
                    "SBM37" -> {
                        imgdeviceCategory.setImageResource(R.drawable.icon_sbm37)
                        tvdeviceCategory.setText(com.dalnenor.bleapi.R.string.DeviceList_Device_SBM37)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A viewType of -1 comes back when both lists are null and would throw here. In that case
        // getItemCount is 0, so no view holder is requested.
        val layoutResId = when (viewType) {
            VIEW_TYPE_CATEGORY -> R.layout.recycler_devicecategory_list_item
            VIEW_TYPE_DEVICE -> R.layout.recycler_device_list_item
            else -> throw IllegalArgumentException("Invalid view type")
        }
        // attachToRoot is false because RecyclerView adds the row itself, and passing parent still
        // applies the layout params of the row's root.
        val view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (allDeviceCategoryList != null) {
            // Positions at or beyond the size of the category list are left unbound.
            if (position < (allDeviceCategoryList?.size ?: 0)) {
                val data = allDeviceCategoryList!![position]
                holder.bind(data, isCategory = true)
                // holder.adapterPosition is read when the tap happens rather than captured from
                // position, so the reported value follows the row if items shift after binding.
                holder.itemView.setOnClickListener { view -> onRecyclerItemClick.onRecyclerItemClick(holder.adapterPosition) }
            }
        } else if (allDeviceList != null && position < (allDeviceList?.size ?: 0)) {
            val data = allDeviceList[position]
            holder.bind(data, isCategory = false)
            holder.itemView.setOnClickListener {view ->  onRecyclerItemClick.onRecyclerItemClick(holder.adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        // For example, 4 categories and a null device list give 4 rows, and 4 categories with 3
        // devices give 7 rows.
        return (allDeviceCategoryList?.size ?: 0) + (allDeviceList?.size ?: 0)
    }

    /**
     * Returns the same type for every position: category while that list is non-null, device when
     * only the device list exists, and -1 when neither exists.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            allDeviceCategoryList != null -> VIEW_TYPE_CATEGORY
            allDeviceList != null -> VIEW_TYPE_DEVICE
            else -> -1
        }
    }
}
