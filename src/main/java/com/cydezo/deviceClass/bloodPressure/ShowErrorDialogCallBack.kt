/*
 * Implements both dialog button callbacks with empty bodies, so pressing either button does
 * nothing further.
 */
package com.cydezo.deviceClass.bloodPressure

import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks

internal class ShowErrorDialogCallBack : DialogClickCallBacks {
    override fun clickDialogButtonCancel() { }
    override fun clickDialogButtonYes() { }
}
