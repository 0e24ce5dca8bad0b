/*
 * Shows a blocking progress dialog with an optional message, as a DialogFragment. The message can
 * be set before or after the view exists: setMessage stores it and onViewCreated applies it,
 * falling back to a please-wait string. isShowing becomes true in onViewCreated and false in
 * onDismiss. The three-argument show uses this flag, together with isAdded and isVisible, to skip
 * showing the dialog twice. The same call records whether the message text stays visible.
 */
package com.cydezo.common.utility.extendedControls

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import de.elmetix.healthcoach.R

class SHCProgressDialog : DialogFragment() {
    var isShowing = false
    private var tvMessage: TextView? = null
    private var txtMsg: String? = null
    private var isRequiredToShowTitle = true

    /**
     * Returns a new fragment rather than this one, so callers need an existing instance to call
     * it.
     */
    fun getInstance(): SHCProgressDialog {
        return SHCProgressDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.common_progress_dialog, container, false)
        tvMessage = view.findViewById(R.id.txt_message)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isShowing = true
        // A message set before the view existed is applied here. With none set, the default
        // please-wait string is shown.
        tvMessage!!.text =
            txtMsg ?: resources.getString(com.dalnenor.bleapi.R.string.Dialog_PleaseWait)
        hideMessageVisibility()
    }

    /**
     * Before onCreateView, tvMessage is null, so the text is only stored. A null msg never clears
     * the text already shown.
     */
    fun setMessage(msg: String?) {
        txtMsg = msg
        if (tvMessage != null && msg != null) {
            tvMessage!!.text = msg
        }
    }

    fun hideMessageVisibility() {
        // Hides the message only when show was called with isRequiredToShowTitle false.
        if (tvMessage != null && !isRequiredToShowTitle) {
            tvMessage!!.visibility = View.GONE
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // An exception from the superclass dismissal is logged, and isShowing is still reset
        // afterwards.
        try {
            super.onDismiss(dialog)
        } catch (e: Exception) {
            Log.e(TAG, "onDismiss", e)
        }
        isShowing = false
    }

    /**
     * The flag must be stored before showing, because onViewCreated reads it through
     * hideMessageVisibility.
     */
    fun show(childFragmentManager: FragmentManager, tag: String, isRequiredToShowTitle: Boolean) {
        this.isRequiredToShowTitle = isRequiredToShowTitle
        if (!isShowing && !isAdded && !isVisible) {
            show(childFragmentManager, tag)
        }
    }

    companion object {
        const val TAG = "SHCProgressDialog"
    }
}
