package com.cydezo.export

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.PdfExportStatisticsDataHelper
import com.cydezo.common.utility.extendedControls.SHCCheckBox
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.deviceClass.dashboard.BaseActivity

import de.elmetix.healthcoach.R
import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Export : BaseActivity() {
    private val log: Logger = LoggerFactory.getLogger(Export::class.java)
    private val TAG = Export::class.java.simpleName
    /**
     * Looks up the row's four views once per holder so binding reuses them.
     */
    private class ExportCategoryViewHolder(var view: View) : RecyclerView.ViewHolder(
        view
    ) {
        var tvListExportCategory: SHCTextView =
            itemView.findViewById<View>(R.id.tvListExportCategory) as SHCTextView
        var chkListExportCategory: SHCCheckBox =
            itemView.findViewById<View>(R.id.chkListExportCategory) as SHCCheckBox
        var ivListExportCategory: ImageView = itemView.findViewById<View>(
            R.id.ivListExportCategory
        ) as ImageView
        var vwDivider: View = itemView.findViewById(R.id.vwDivider)
    }

    /**
     * Counts PDF exports per day for Constants.USER_ID in a background task, only while a
     * configured statistics period is active.
     */
    inner class PdfExportStatisticsAsync(var context: Context) :
        SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val pdfExportStatisticsDate =
                    AccessToken().getPdfExportStatisticsDate(context)
                // Both period bounds must be non-empty; a missing start or end skips counting and
                // only logs.
                if (!TextUtils.isEmpty(pdfExportStatisticsDate[0]) && !TextUtils.isEmpty(
                        pdfExportStatisticsDate[1]
                    )
                ) {
                    var dfymdhmsDash =
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()!!
                    val fromDate = dfymdhmsDash.parse(pdfExportStatisticsDate[0])
                    // A fresh formatter is fetched before each parse and format instead of reusing
                    // one instance.
                    dfymdhmsDash =
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()!!
                    val toDate = dfymdhmsDash.parse(pdfExportStatisticsDate[1])
                    val currentDate = Date()
                    // Exports are only counted while the current date lies within the statistics period
                    if (fromDate.compareTo(currentDate) <= 0 && toDate.compareTo(currentDate) >= 0) {
                        val dataHelper = PdfExportStatisticsDataHelper(context)
                        // An existing record for the current date is updated; otherwise a first
                        // count for that date is inserted.
                        val pdfExportStatistics = dataHelper.getPdfExportStatistics(currentDate)
                        if (pdfExportStatistics != null) {
                            dataHelper.updateDayExportCount(
                                pdfExportStatistics,
                                Constants.USER_ID,
                                currentDate
                            )
                        } else {
                            dataHelper.insertDayExportCount(Constants.USER_ID, currentDate)
                        }
                    } else {
                        dfymdhmsDash =
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()!!
                        log.info(
                            TAG + " PdfExportStatisticsAsync - current date (" + dfymdhmsDash.format(
                                currentDate
                            ) + ") pdfExportStatisticsDates not fall (" + pdfExportStatisticsDate.contentToString() + ")"
                        )
                    }
                } else {
                    log.info(TAG + " PdfExportStatisticsAsync - pdfExportStatisticsDates is empty")
                }
            } catch (e: Exception) {
                log.error(
                    TAG + " PdfExportStatisticsAsync - doInBackground error:" + e.message + ", " + e.cause
                )
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
        }
    }

    /**
     * Selection state lives here and outlives row recycling, so a checkbox shows the stored state
     * when rebound.
     */
    private class ExportCategoryData(
        var exportCategoryIcon: Int,
        var exportCategoryName: String,
        var isCategorySelected: Boolean
    )

    private inner class ExportCategoryAdapter(
        var list: List<ExportCategoryData>?,
        var context: Context
    ) : RecyclerView.Adapter<ExportCategoryViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ExportCategoryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.item_list_export,
                parent,
                false
            )
            return ExportCategoryViewHolder(
                v
            )
        }

        override fun onBindViewHolder(
            viewHolder: ExportCategoryViewHolder,
            @SuppressLint("RecyclerView") position: Int
        ) {
            // Uses the holder's adapter position rather than the position argument; the click
            // listener below captures this value at bind time.
            val adapterPosition = viewHolder.adapterPosition
            val exportCategoryData = list!![adapterPosition]

            //region - vwDivider

            if (adapterPosition > 0) {
                viewHolder.vwDivider.visibility = View.VISIBLE
            } else {
                viewHolder.vwDivider.visibility = View.GONE
            }

            // endregion

            // region - tvListExportCategory

            viewHolder.tvListExportCategory.text = exportCategoryData.exportCategoryName

            // endregion

            // region - ivListExportCategory

            viewHolder.ivListExportCategory.setImageResource(exportCategoryData.exportCategoryIcon)

            // endregion

            // region - chkListExportCategory

            viewHolder.chkListExportCategory.isChecked = exportCategoryData.isCategorySelected
            viewHolder.chkListExportCategory.tag = exportCategoryData
            // The listener reads the row's data from the tag set just above, so a recycled holder
            // always acts on the item it was last bound to.
            viewHolder.chkListExportCategory.setOnClickListener { view ->
                val chkListExportCategory = view as SHCCheckBox
                val exportCategoryData1 = chkListExportCategory.tag as ExportCategoryData
                exportCategoryData1.isCategorySelected = chkListExportCategory.isChecked
                // Writes through the list as well as the tag; both name the same
                // ExportCategoryData only while the list has not been replaced since binding.
                list!![adapterPosition].isCategorySelected =
                    chkListExportCategory.isChecked
            }

            // endregion

            // region - view

            viewHolder.view.setOnClickListener { viewHolder.chkListExportCategory.performClick() }

            // endregion
        }

        override fun getItemCount(): Int {
            return list!!.size
        }

        /**
         * Replaces the list wholesale and redraws every row; a null list makes getItemCount throw.
         */
        fun updateCurrentArray(updatedList: List<ExportCategoryData>?) {
            list = updatedList
            notifyDataSetChanged()
        }
    }
}
