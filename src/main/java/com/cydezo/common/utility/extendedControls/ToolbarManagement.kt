/*
 * Sets up a toolbar's back, info, title and save controls in one call, showing or hiding each one
 * and sending its clicks to the given ToolBarClickCallBack. showToolbar finds each child by id
 * inside the passed Toolbar, so that toolbar's layout must contain ivBack, ivInfo, tvTitle and
 * tvSave.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack

import de.elmetix.healthcoach.R

import org.slf4j.LoggerFactory

/**
 * to manage the tool bar controls
 */
class ToolbarManagement(context: Context?) {

    var context: Context?
    private val log = LoggerFactory.getLogger(ToolbarManagement::class.java)

    init {
        this.context = context
    }

    /**
     * * @param context
     * * @param toolbar
     * * @param isToolbarVisible
     * * @param isBackButtonVisible
     * * @param isTvTitleVisible
     * * @param title
     * * @param isInfoButtonVisible
     * * @param isSaveButton
     * * @param toolBarClickCallBack
     * to show the tool bar with back, save buttons
     */
    fun showToolbar(
        context: Context?,
        toolbar: Toolbar,
        isToolbarVisible: Boolean,
        isBackButtonVisible: Boolean,
        isTvTitleVisible: Boolean,
        title: String,
        isInfoButtonVisible: Boolean,
        isSaveButton: Boolean,
        toolBarClickCallBack: ToolBarClickCallBack
    ) {
        // Steps run in the order written. If a child id is missing, its lookup yields null and
        // using it throws. The catch logs the error, leaving earlier controls updated and later
        // ones untouched.
        try {
            val ivBack = toolbar.findViewById<ImageView>(R.id.ivBack)
            val ivInfo = toolbar.findViewById<ImageView>(R.id.ivInfo)
            val tvTitle = toolbar.findViewById<TextView>(R.id.tvTitle)
            val tvSave = toolbar.findViewById<TextView>(R.id.tvSave)

            //Back Button
            if (isBackButtonVisible) {
                ivBack.visibility = View.VISIBLE
                ivBack.isClickable = true
                // A listener is set only when its control is shown. Hiding the control later does
                // not remove a listener from an earlier call, but a GONE view gets no clicks.
                ivBack.setOnClickListener {
                    toolBarClickCallBack.clickBackButton()
                }
            } else {
                ivBack.visibility = View.GONE
            }

            //Tittle text
            if (isTvTitleVisible) {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
            } else {
                tvTitle.visibility = View.GONE
            }

            //Toolbar
            if (isToolbarVisible) {
                // The toolbar's own visibility is set apart from its children, so they are still
                // configured while it is hidden.
                toolbar.visibility = View.VISIBLE
            } else {
                toolbar.visibility = View.GONE
            }

            //Info button
            if (isInfoButtonVisible) {
                ivInfo.visibility = View.VISIBLE
                ivInfo.setOnClickListener {
                    toolBarClickCallBack.clickInfoButton()
                }
            } else {
                ivInfo.visibility = View.GONE
            }

            //Save Button
            if (isSaveButton) {
                tvSave.visibility = View.VISIBLE
                tvSave.setOnClickListener {
                    toolBarClickCallBack.clickSaveButton()
                }
            } else {
                tvSave.visibility = View.GONE
            }

        } catch (e: Exception) {
            log.error(TAG, "ToolbarManagement ", e)
        }
    }

    companion object {
        const val TAG = "ToolbarManagement"
    }
}
