/*
 * Builds and shows a non-cancelable alert with a title, a message, a positive button, an optional
 * negative button and an optional checkbox view, and routes button presses to the given
 * DialogClickCallBacks. The last created dialog is kept in mDialog, and no new one is built while
 * that one is still showing. Toggling the checkbox writes a flag to a private preferences file.
 */
package com.cydezo.common.utility.extendedControls

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.CheckBox
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import de.elmetix.healthcoach.R

class AppUpdateInfoDialog {
    var mDialog: AlertDialog? = null
    private var sharedPreferences: SharedPreferences? = null

    fun showDialog(
        context: Context?,
        view: View,
        title: String?,
        msg: String?,
        positiveButtonName: Int,
        isShowCancelButton: Boolean,
        negativeButtonName: Int,
        isShowCheckBox: Boolean,
        checkBoxText: Int,
        dialogClickCallBacks: DialogClickCallBacks
    ) {
        if (mDialog != null) {
            if (mDialog!!.isShowing) {
                return
            }
        }
        val builder = AlertDialog.Builder(context)
        // The view passed in must contain a CheckBox with the id checkBox; it is configured even
        // when it stays hidden.
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
        sharedPreferences =
            context!!.getSharedPreferences("APP_UPDATE_AVAILABLE", Context.MODE_PRIVATE)
        checkBox.setText(checkBoxText)
        builder.setTitle(title)
        builder.setMessage(msg)
        if (!isShowCheckBox) {
            checkBox.visibility = View.GONE
        } else {
            builder.setView(view)
            checkBox.visibility = View.VISIBLE
        }
        builder.setPositiveButton(positiveButtonName) { dialog, which ->
            dialogClickCallBacks.clickDialogButtonYes()
        }
        if (isShowCancelButton) {
            builder.setNegativeButton(negativeButtonName) { dialog, which ->
                dialogClickCallBacks.clickDialogButtonCancel()
            }
        }
        mDialog = builder.create()
        // Checking the box stores false and unchecking stores true, so the saved flag is the
        // inverse of the box state.
        checkBox.setOnCheckedChangeListener { compoundButton, isChecked ->
            sharedPreferences?.edit()?.putBoolean("KEY_APP_UPDATE_AVAILABLE", !isChecked)?.apply()
        }
        mDialog!!.setCancelable(false)
        // On a finishing or destroyed activity nothing is shown, though the dialog is already
        // created and kept in mDialog.
        if (context is Activity) {
            val activity: Activity = context as Activity
            if (activity.isFinishing || activity.isDestroyed) return
        }
        mDialog!!.show()
    }


}
