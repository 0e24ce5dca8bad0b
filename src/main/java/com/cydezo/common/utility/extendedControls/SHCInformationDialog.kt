/*
 * Builds and shows an AlertDialog with one or two buttons and reports clicks to a
 * DialogClickCallBacks. The single-button call delegates to the general method, passing the
 * single-button marker from Enumeration. The general method compares howManyButton with that
 * marker to choose between a neutral button and a positive/negative pair. Each button runs its
 * callback and then dismisses the dialog. Exceptions while building or showing the dialog are
 * printed rather than thrown.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks

import de.elmetix.healthcoach.R

class SHCInformationDialog {
    fun showInformationSingleButtonDialog(
        context: Context, dialogTitle: String,
        dialogMsg: String, isCancel: Boolean, firstButtonName: String,
        dialogClickCallBacks: DialogClickCallBacks,
    ) {
        // secondButtonName stays null here, which is why the call names dialogClickCallBacks
        // explicitly.
        showInformationDoubleButtonDialog(
            context,
            dialogTitle, dialogMsg, isCancel, Enumeration.getDialogButton.singleButtonDialog.value, firstButtonName,
            dialogClickCallBacks = dialogClickCallBacks
        )
    }

    fun showInformationDoubleButtonDialog(
        context: Context,
        dialogTitle: String,
        dialogMsg: String,
        isCancel: Boolean,
        howManyButton: String,
        firstButtonName: String,
        secondButtonName: String? = null,
        dialogClickCallBacks: DialogClickCallBacks,
    ) {
        try {
            val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            builder.setTitle(dialogTitle)
            builder.setMessage(dialogMsg)
            builder.setCancelable(isCancel)
            // Any howManyButton value other than the single-button marker produces the two-button
            // layout.
            if (howManyButton == Enumeration.getDialogButton.singleButtonDialog.value) {
                builder.setNeutralButton(firstButtonName) { d: DialogInterface, _: Int ->
                    dialogClickCallBacks.clickDialogButtonYes()
                    d.dismiss()
                }
            } else {
                // Both handlers call the callback first and then dismiss. The callback therefore
                // runs while the dialog is still showing.
                builder.setPositiveButton(firstButtonName) { d: DialogInterface, _: Int ->
                    dialogClickCallBacks.clickDialogButtonYes()
                    d.dismiss()
                }
                builder.setNegativeButton(secondButtonName) { d: DialogInterface, _: Int ->
                    dialogClickCallBacks.clickDialogButtonCancel()
                    d.dismiss()
                }
            }
            // The inner try catches failures of show alone, for example when the context can no
            // longer display windows.
            try {
                builder.create().show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
