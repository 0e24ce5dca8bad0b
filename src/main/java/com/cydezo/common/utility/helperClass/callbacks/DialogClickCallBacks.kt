/*
 * Callback pair for a dialog's yes and cancel buttons.
 */
package com.cydezo.common.utility.helperClass.callbacks

interface DialogClickCallBacks {
    fun clickDialogButtonYes()
    fun clickDialogButtonCancel()
}
